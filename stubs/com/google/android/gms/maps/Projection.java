// Stand-in for Google Play services' com.google.android.gms.maps.Projection: Web Mercator with
// 256 px tiles, the camera target at the centre of the map view, turned by the camera bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        // The world is 256 px wide at zoom 0, not 256 dp as on the real map, and tilt is ignored.
        double size = 256 * Math.pow(2, mCamera.zoom);
        double dx = (x(location.longitude) - x(mCamera.target.longitude)) * size;
        double dy = (y(location.latitude) - y(mCamera.target.latitude)) * size;
        double a = Math.toRadians(-mCamera.bearing);
        return new Point((int) Math.round(mWidth / 2.0 + dx * Math.cos(a) - dy * Math.sin(a)),
                (int) Math.round(mHeight / 2.0 + dx * Math.sin(a) + dy * Math.cos(a)));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = 256 * Math.pow(2, mCamera.zoom);
        double sx = point.x - mWidth / 2.0;
        double sy = point.y - mHeight / 2.0;
        double a = Math.toRadians(mCamera.bearing);
        double wx = x(mCamera.target.longitude) + (sx * Math.cos(a) - sy * Math.sin(a)) / size;
        double wy = y(mCamera.target.latitude) + (sx * Math.sin(a) + sy * Math.cos(a)) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    /** Longitude as a fraction of the world's width, from the west edge. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, from the north edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
