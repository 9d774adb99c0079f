/*
 * Describes a line drawn on the map (a type defaulting to "simple", a width, a gap, a color string
 * and the list of coordinates) and flattens it through a Parcel in that field order. The points
 * are written as a generic list of LatLng Parcelables and read back into the new Route's own list.
 */
package net.melvirix.android.explorrando.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Route implements Parcelable {
    public String type = "simple";
    public float width = 0;
    public float gap = 0;
    public String color = null;
    public ArrayList<LatLng> points = new ArrayList<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeFloat(width);
        out.writeFloat(gap);
        out.writeString(color);
        out.writeList(points);
    }

    public static final Route.Creator CREATOR = new Route.Creator();

    public static class Creator implements Parcelable.Creator<Route> {
        @Override
        public Route createFromParcel(Parcel in) {
            ClassLoader classLoader = getClass().getClassLoader();
            Route p = new Route();
            p.type = in.readString();
            p.width = in.readFloat();
            p.gap = in.readFloat();
            p.color = in.readString();
            // readList appends into the empty list created by the field initializer, so the Route
            // keeps its own ArrayList instance; the class loader resolves LatLng for each element.
            in.readList(p.points, classLoader);
            return p;
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + "type=" + this.type + ", " + "width=" + this.width + ", " + "gap="
                + this.gap + ", " + "color=" + this.color + "]";
    }
}
