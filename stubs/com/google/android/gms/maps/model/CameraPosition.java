// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Keeps values as given; Play services rejects a null target or tilt outside 0 to 90 and wraps
     * bearing.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    public static final class Builder {
        private LatLng mTarget;
        private final float mZoom;
        private final float mTilt;
        private float mBearing;

        public Builder(CameraPosition camera) {
            mTarget = camera.target;
            mZoom = camera.zoom;
            mTilt = camera.tilt;
            mBearing = camera.bearing;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder bearing(float bearing) {
            mBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
        }
    }
}
