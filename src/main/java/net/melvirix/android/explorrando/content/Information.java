/*
 * Holds the text, sound, video and pictures attached to a point or photosphere zone, plus synced
 * and autoplay flags, and lets Android pass it between components as a Parcelable. writeToParcel
 * and Creator.createFromParcel must handle the fields in the same order, with booleans sent as
 * single bytes.
 */
package net.melvirix.android.explorrando.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Information implements Parcelable {
    /**
     * -1 marks an object not filled from data; parseTracks sets 0 when the JSON has no id.
     */
    public long id = -1;
    public String text = null;
    public String sound = null;
    public String video = null;
    public boolean synced = false;
    public boolean autoplay = false;
    public ArrayList<Picture> pictures = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.text);
        dest.writeString(this.sound);
        dest.writeString(this.video);
        // pictures is written before the two flags, and createFromParcel reads in the same order;
        // reordering either side shifts every field read after it.
        dest.writeList(pictures);
        // true is written as 1 and false as 0, and the reader treats only 1 as true.
        dest.writeByte((byte) (this.synced ? 1 : 0));
        dest.writeByte((byte) (this.autoplay ? 1 : 0));
    }

    public static final Information.Creator CREATOR = new Information.Creator();

    public static class Creator implements Parcelable.Creator<Information> {
        @Override
        public Information createFromParcel(Parcel source) {
            // The Creator's class loader is passed to readArrayList so the Picture entries in the
            // list can be recreated.
            ClassLoader classLoader = getClass().getClassLoader();
            Information info = new Information();
            info.id = source.readLong();
            info.text = source.readString();
            info.sound = source.readString();
            info.video = source.readString();
            info.pictures = source.readArrayList(classLoader);
            info.synced = source.readByte() == 1;
            info.autoplay = source.readByte() == 1;
            return info;
        }

        @Override
        public Information[] newArray(int size) {
            return new Information[size];
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[id=" + id + ", text=" + text + ", sound=" + sound + ", video=" + video + ", pictures=" + pictures + ", synced=" + synced + ", autoplay=" + autoplay+ "]";
    }
}
