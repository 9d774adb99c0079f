/*
 * Describes a map marker as an image string plus an anchor point, and flattens it into a Parcel as
 * the image followed by the anchor's x and y floats, in that order for both writing and reading.
 */
package net.melvirix.android.explorrando.content;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class Marker implements Parcelable {
    public String image = null;
    public PointF anchor = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(image);

        // A null anchor is written as (0.5, 1), so the reader always gets a non-null PointF. A
        // marker sent with no anchor comes back anchored at those values.
        if (anchor != null) {
            out.writeFloat(anchor.x);
            out.writeFloat(anchor.y);
        }
        else {
            out.writeFloat(0.5f);
            out.writeFloat(1);
        }
    }

    public static final Marker.Creator CREATOR = new Marker.Creator();

    public static class Creator implements Parcelable.Creator<Marker> {
        @Override
        public Marker createFromParcel(Parcel in) {
            Marker p = new Marker();
            p.image = in.readString();
            // Java evaluates arguments left to right, so the first float read becomes x and the
            // second y, matching the write order.
            p.anchor = new PointF(in.readFloat(), in.readFloat());
            return p;
        }

        @Override
        public Marker[] newArray(int size) {
            return new Marker[size];
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + "image=" + this.image + ", anchor=" + this.anchor + "]";
    }
}
