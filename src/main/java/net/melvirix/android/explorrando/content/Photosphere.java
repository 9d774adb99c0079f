/*
 * Carries one panoramic picture entry (an id, picture and sound strings, a test-mode flag, an
 * orientation and a list of PhotosphereZone items) and moves it through a Parcel. The zones are
 * written as a generic list, so each PhotosphereZone is flattened by its own writeToParcel and
 * rebuilt through its CREATOR on the reading side. Writing and reading must keep the same field
 * order.
 */
package net.melvirix.android.explorrando.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Photosphere implements Parcelable {
    public long id = -1;
    public String picture = null;
    public String sound = null;
    public boolean testMode = false;
    public int orientation = 0;
    public ArrayList<PhotosphereZone> zones = new ArrayList<PhotosphereZone>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(picture);
        out.writeString(sound);
        // The flag goes out as a 0/1 int and is read back with readByte, where any nonzero value
        // becomes true.
        out.writeInt(testMode ? 1 : 0);
        out.writeInt(orientation);
        out.writeList(zones);
    }

    public static final Photosphere.Creator CREATOR = new Photosphere.Creator();

    public static class Creator implements Parcelable.Creator<Photosphere> {
        @Override
        public Photosphere createFromParcel(Parcel in) {
            ClassLoader classLoader = getClass().getClassLoader();
            Photosphere p = new Photosphere();
            p.id = in.readLong();
            p.picture = in.readString();
            p.sound = in.readString();
            p.testMode = in.readByte() > 0;
            p.orientation = in.readInt();
            // readArrayList builds a new list that replaces the default empty one. The class
            // loader resolves the PhotosphereZone class for each element.
            p.zones = in.readArrayList(classLoader);
            return p;
        }

        @Override
        public Photosphere[] newArray(int size) {
            return new Photosphere[size];
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "["
            + "id=" + this.id + ", "
            + "picture=" + this.picture + ", "
            + "sound=" + this.sound + ", "
            + "testMode=" + this.testMode + ", "
            + "orientation=" + this.orientation + ", "
            + "zones=" + this.zones
            + "]";
    }
}
