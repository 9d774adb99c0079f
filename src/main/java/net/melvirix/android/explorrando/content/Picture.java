/*
 * Holds one picture entry (a file string, an order, a time, a caption and credits) and copies it
 * through a Parcel in that exact field order. PicturesAdapter reads the file, caption and credits
 * to build its pages.
 */
package net.melvirix.android.explorrando.content;

import android.os.Parcel;
import android.os.Parcelable;

public class Picture implements android.os.Parcelable {
    public String file = null;
    /**
     * order and time start at -1 and keep that value until a caller assigns them; the Parcel round
     * trip preserves -1 unchanged.
     */
    public int order = -1;
    public float time = -1;
    public String caption = null;
    public String credits = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(file);
        out.writeInt(order);
        out.writeFloat(time);
        out.writeString(caption);
        out.writeString(credits);
    }

    public static final Picture.Creator CREATOR = new Picture.Creator();

    public static class Creator implements Parcelable.Creator<Picture> {
        @Override
        public Picture createFromParcel(Parcel in) {
            Picture p = new Picture();
            p.file = in.readString();
            p.order = in.readInt();
            p.time = in.readFloat();
            p.caption = in.readString();
            p.credits = in.readString();
            return p;
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + "file=" + this.file + ", " + "order=" + this.order + ", " + "time="
                + this.time + ", " + "caption=" + this.caption + ", " + "credits=" + this.credits + "]";
    }
}
