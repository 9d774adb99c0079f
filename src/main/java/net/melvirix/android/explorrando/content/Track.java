/*
 * Models a track with its descriptive texts, start coordinate, Route, Layer, distance,
 * enabled/published/downloaded flags, update and deletion times, category names and its Point
 * list. TrackArrayAdapter sorts tracks by downloaded and updatedAt and displays their picture,
 * name, distance and categories. clone gives a shallow copy. The Parcel methods write and read the
 * sixteen fields in one fixed order, nesting start, route and layer as Parcelables and the points
 * as a generic list.
 */
package net.melvirix.android.explorrando.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Track implements Parcelable, Cloneable {
    public long id = -1;
    public String name = null;
    public String picture = null;
    public String description = null;
    public String locale = null;
    public LatLng start = null;
    public Route route = null;
    public Layer layer = null;
    public float distance = 0;
    public boolean enabled = true;
    public boolean published = true;
    public boolean downloaded = false;
    /**
     * Both times default to -1. In TrackArrayAdapter's descending sort, a track with updatedAt -1
     * comes after any track of the same download state that carries a non-negative time.
     */
    public long updatedAt = -1;
    public long deletedAt = -1;
    public ArrayList<String> categories = new ArrayList<>();
    public ArrayList<Point> points = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Track clone() {
        // The copy from super.clone shares the categories and points lists and the start, route
        // and layer objects with the original. Adding a point to the copy's list therefore also
        // adds it to the original's.
        Track t;
        try {
            t = (Track) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        return t;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(picture);
        out.writeString(description);
        out.writeString(locale);
        out.writeParcelable(start, 0);
        out.writeParcelable(route, 0);
        out.writeParcelable(layer, 0);
        out.writeFloat(distance);
        // The three flags are written as 0/1 ints and read with readByte, where any nonzero value
        // becomes true.
        out.writeInt(enabled ? 1 : 0);
        out.writeInt(published ? 1 : 0);
        out.writeInt(downloaded ? 1 : 0);
        out.writeLong(updatedAt);
        out.writeLong(deletedAt);
        out.writeStringList(categories);
        out.writeList(points);
    }

    public static final Track.Creator CREATOR = new Track.Creator();

    public static class Creator implements Parcelable.Creator<Track> {
        @Override
        public Track createFromParcel(Parcel in) {
            ClassLoader classLoader = getClass().getClassLoader();
            Track p = new Track();
            p.id = in.readLong();
            p.name = in.readString();
            p.picture = in.readString();
            p.description = in.readString();
            p.locale = in.readString();
            p.start = in.readParcelable(classLoader);
            p.route = in.readParcelable(classLoader);
            p.layer = in.readParcelable(classLoader);
            p.distance = in.readFloat();
            p.enabled = in.readByte() > 0;
            p.published = in.readByte() > 0;
            p.downloaded = in.readByte() > 0;
            p.updatedAt = in.readLong();
            p.deletedAt = in.readLong();
            // readStringList and readList fill the lists created by the field initializers instead
            // of replacing them. The class loader resolves each Point, and each Point in turn
            // rebuilds its own nested objects.
            in.readStringList(p.categories);
            in.readList(p.points, classLoader);
            return p;
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + "id=" + this.id + ", " + "name=" + this.name + ", " + "picture="
                + this.picture + ", " + "description=" + this.description + ", " + "locale=" + this.locale + ", "
                + "start=" + this.start + ", " + "route=" + this.route + ", " + "layer=" + this.layer + ", "
                + "distance=" + this.distance + ", " + "categories=" + this.categories + ", " + "enabled="
                + this.enabled + ", " + "published=" + this.published + ", " + "downloaded=" + this.downloaded + ", "
                + "updatedAt=" + this.updatedAt + ", " + "deletedAt=" + this.deletedAt + "]";
    }
}
