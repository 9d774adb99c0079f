/*
 * Holds the description of a map layer (a type label defaulting to "plan", an archive string, a
 * zoom range and two corner coordinates) and moves it across Android Parcels. writeToParcel and
 * Creator.createFromParcel must handle the fields in the same order, because a Parcel carries no
 * field names. Any new field has to be added at the same position on both sides.
 */
package net.melvirix.android.explorrando.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class Layer implements Parcelable {
    public String type = "plan";
    public String archive = null;
    public int minZoom = 0;
    public int maxZoom = 0;
    public LatLng northEastBound = null;
    public LatLng southWestBound = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(archive);
        out.writeInt(minZoom);
        out.writeInt(maxZoom);
        // Both corners are written as nested Parcelables with flags 0. A null corner is written as
        // null and comes back as null from readParcelable.
        out.writeParcelable(northEastBound, 0);
        out.writeParcelable(southWestBound, 0);
    }

    public static final Layer.Creator CREATOR = new Layer.Creator();

    public static class Creator implements Parcelable.Creator<Layer> {
        @Override
        public Layer createFromParcel(Parcel in) {
            // The Creator's own class loader is passed to readParcelable so the LatLng class named
            // in the Parcel can be resolved while unmarshalling.
            ClassLoader classLoader = getClass().getClassLoader();
            Layer p = new Layer();
            p.type = in.readString();
            p.archive = in.readString();
            p.minZoom = in.readInt();
            p.maxZoom = in.readInt();
            p.northEastBound = in.readParcelable(classLoader);
            p.southWestBound = in.readParcelable(classLoader);
            return p;
        }

        @Override
        public Layer[] newArray(int size) {
            return new Layer[size];
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "["
            + "type=" + this.type + ", "
            + "archive=" + this.archive + ", "
            + "minZoom=" + this.minZoom + ", "
            + "maxZoom=" + this.maxZoom + ", "
            + "northEastBound=" + this.northEastBound + ", "
            + "southWestBound=" + this.southWestBound
            + "]";
    }
}
