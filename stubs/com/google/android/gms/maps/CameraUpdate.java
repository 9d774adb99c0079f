// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a new camera
// position, or a new target (and zoom) that keeps the rest of the current position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    // NaN keeps the current zoom.
    private final float mZoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        return new CameraPosition(mTarget, Float.isNaN(mZoom) ? current.zoom : mZoom, current.tilt, current.bearing);
    }
}
