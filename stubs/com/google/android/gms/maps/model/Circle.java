// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle: made by the
// GoogleMap stand-in from its options.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions mOptions;
    private LatLng mCenter;
    private double mRadius;

    public Circle(CircleOptions options) {
        mOptions = options;
        mCenter = options.center;
        mRadius = options.radius;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
