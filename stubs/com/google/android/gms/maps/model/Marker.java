// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: made by the GoogleMap
// stand-in, which keeps it in its marker list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMapMarkers;
    private final String mId;
    private final MarkerOptions mOptions;
    private LatLng mPosition;
    private boolean mVisible = true;
    private float mRotation;

    public Marker(List<Marker> mapMarkers, String id, MarkerOptions options) {
        mMapMarkers = mapMarkers;
        mId = id;
        mOptions = options;
        mPosition = options.position;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Stored but never read; this stub draws no markers.
     */
    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
