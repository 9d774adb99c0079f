/*
 * Models a point of interest on a track: identity and text fields, a marker, a location, enabled
 * and launched flags, a launch type and distance, and optional Information and Photosphere
 * payloads. clone produces a shallow copy. writeToParcel and Creator.createFromParcel flatten and
 * rebuild the point in one fixed field order, nesting the marker, location, information and
 * photosphere as Parcelables. Any added field must go in the same position on both sides.
 */
package net.melvirix.android.explorrando.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Point implements Parcelable, Cloneable {
    public long id = -1;
    public String name = null;
    public String icon = null;
    public String description = null;
    public Marker marker = null;
    public LatLng location = null;
    public boolean enabled = true;
    public boolean launched = false;
    /**
     * Defaults to "manual" with a launchDistance of 0 until a caller sets other values.
     */
    public String launchType = "manual";
    public int launchDistance = 0;
    public Information information = null;
    public Photosphere photosphere = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Point clone() {
        // super.clone copies fields one by one. Strings and primitives can be reassigned on the
        // copy without touching the original, but marker, location, information and photosphere
        // still refer to the same objects as in the original.
        Point p;
        try {
            p = (Point) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        return p;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(icon);
        out.writeString(description);
        // The flags are written as ints and read back with readByte; both occupy one int-sized slot
        // in the Parcel.
        out.writeInt(enabled ? 1 : 0);
        out.writeInt(launched ? 1 : 0);
        out.writeString(launchType);
        out.writeInt(launchDistance);
        // Nested values go out in the order marker, location, information, photosphere, which
        // differs from the field declaration order. The reader follows this write order, not the
        // declarations.
        out.writeParcelable(marker, 0);
        out.writeParcelable(location, 0);
        out.writeParcelable(information, 0);
        out.writeParcelable(photosphere, 0);
    }

    public static final Point.Creator CREATOR = new Point.Creator();

    public static class Creator implements Parcelable.Creator<Point> {
        @Override
        public Point createFromParcel(Parcel in) {
            // The Creator's class loader lets readParcelable resolve Marker, LatLng, Information
            // and Photosphere from the class names stored in the Parcel.
            ClassLoader classLoader = getClass().getClassLoader();
            Point p = new Point();
            p.id = in.readLong();
            p.name = in.readString();
            p.icon = in.readString();
            p.description = in.readString();
            p.enabled = in.readByte() > 0;
            p.launched = in.readByte() > 0;
            p.launchType = in.readString();
            p.launchDistance = in.readInt();
            p.marker = in.readParcelable(classLoader);
            p.location = in.readParcelable(classLoader);
            p.information = in.readParcelable(classLoader);
            p.photosphere = in.readParcelable(classLoader);
            return p;
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + "id=" + this.id + ", " + "name=" + this.name + ", " + "icon=" + this.icon
                + ", " + "description=" + this.description + ", " + "enabled=" + this.enabled + ", " + "launchType="
                + this.launchType + ", " + "launchDistance=" + this.launchDistance + ", " + "marker=" + this.marker
                + ", " + "location=" + this.location + ", " + "information=" + this.information + ", "
                + "photosphere=" + this.photosphere + "]";
    }
}
