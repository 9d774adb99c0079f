// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline: made by the
// GoogleMap stand-in, which keeps it in its polyline list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> mMapPolylines;
    private final PolylineOptions mOptions;

    public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
        mMapPolylines = mapPolylines;
        mOptions = options;
    }

    public List<LatLng> getPoints() {
        return mOptions.points;
    }

    public void remove() {
        mMapPolylines.remove(this);
    }
}
