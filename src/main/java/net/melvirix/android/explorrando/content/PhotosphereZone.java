/*
 * Describes one zone placed on a photosphere: an id, a name, x/y/z coordinates, a radius
 * defaulting to 0.1 and an optional Information payload. It can be copied with clone and flattened
 * into a Parcel, where writing and reading handle the seven fields in one fixed order.
 */
package net.melvirix.android.explorrando.content;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotosphereZone implements Parcelable, Cloneable {
    public long id = -1;
    public String name = null;
    public float x = 0;
    public float y = 0;
    public float z = 0;
    public float radius = .1f;
    public Information information = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public PhotosphereZone clone() {
        // super.clone makes a shallow field copy. The numbers and the name reference are
        // duplicated by value, but the copy shares the same Information instance as the original,
        // so changing that object affects both.
        PhotosphereZone z;
        try {
            z = (PhotosphereZone) super.clone();
        } catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so this branch is not reached. The checked exception
            // is rethrown unchecked so callers need no try block.
            throw new RuntimeException(ex);
        }
        return z;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(z);
        out.writeFloat(radius);
        // Information is written as a nested Parcelable together with its class name; on the
        // reading side the Creator's class loader resolves that class.
        out.writeParcelable(information, 0);
    }

    public static final PhotosphereZone.Creator CREATOR = new PhotosphereZone.Creator();

    public static class Creator implements Parcelable.Creator<PhotosphereZone> {
        @Override
        public PhotosphereZone createFromParcel(Parcel in) {
            ClassLoader classLoader = getClass().getClassLoader();
            PhotosphereZone p = new PhotosphereZone();
            p.id = in.readLong();
            p.name = in.readString();
            p.x = in.readFloat();
            p.y = in.readFloat();
            p.z = in.readFloat();
            p.radius = in.readFloat();
            p.information = in.readParcelable(classLoader);
            return p;
        }

        @Override
        public PhotosphereZone[] newArray(int size) {
            return new PhotosphereZone[size];
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "["
            + "id=" + this.id + ", "
            + "x=" + this.x + ", "
            + "y=" + this.y + ", "
            + "z=" + this.z + ", "
            + "radius=" + this.radius + ", "
            + "information=" + this.information
            + "]";
    }
}
