// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: keeps what it is given.
// Camera updates apply at once. Its view draws only the tiles that its tile overlays' providers
// return, and sends a tap to the OnMarkerClickListener with the nearest visible marker within a
// finger's reach.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    // The next three are implemented by android-maps-utils' MarkerManager; this map never calls them.
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private int mNextMarkerId;
    final View mView;

    GoogleMap(final Context context) {
        mView = new View(context) {
            private final GestureDetector mDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            onTap(e.getX(), e.getY());
                            return true;
                        }
                    });

            @Override
            protected void onDraw(Canvas canvas) {
                drawTiles(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        };
    }

    public void setMapType(int type) {
        // Stored but never read: the view draws no base map of any type, only tile overlays.
        mMapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored; Play services throws SecurityException here without location permission,
        // and this stub draws no location layer.
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /**
     * Markers, polylines and circles are kept but never drawn; only tiles reach the view.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mMarkers, "m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mPolylines, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        mTileOverlays.add(overlay);
        mView.invalidate();
        return overlay;
    }

    /** The lines the map shows (not in the real API; for tests). */
    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** Applies the update at once whatever the duration. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        mCamera = update.apply(mCamera);
        mView.invalidate();
        if (callback != null) {
            callback.onFinish();
        }
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    private void onTap(float x, float y) {
        Projection projection = getProjection();
        // A finger's reach, 48 dp; the nearest visible marker within it is clicked.
        double reach = 48 * mView.getResources().getDisplayMetrics().density;
        Marker nearest = null;
        for (Marker marker : mMarkers) {
            if (marker.isVisible()) {
                Point point = projection.toScreenLocation(marker.getPosition());
                double distance = Math.hypot(point.x - x, point.y - y);
                if (distance <= reach) {
                    reach = distance;
                    nearest = marker;
                }
            }
        }
        if (nearest != null && mOnMarkerClickListener != null) {
            // The returned boolean is ignored; Play services moves the camera and opens the info
            // window when it is false.
            mOnMarkerClickListener.onMarkerClick(nearest);
        }
    }

    private void drawTiles(Canvas canvas) {
        int width = mView.getWidth();
        int height = mView.getHeight();
        // Tiles of the whole zoom level below the camera zoom, stretched to it.
        int zoom = (int) mCamera.zoom;
        int count = 1 << zoom;
        float size = (float) (256 * Math.pow(2, mCamera.zoom - zoom));
        // The camera target and the half diagonal of the view, in tiles.
        double cx = Projection.x(mCamera.target.longitude) * count;
        double cy = Projection.y(mCamera.target.latitude) * count;
        double reach = Math.hypot(width, height) / 2 / size;
        canvas.save();
        // Tilt is ignored here and in Projection; only bearing turns the drawing.
        canvas.rotate(-mCamera.bearing, width / 2f, height / 2f);
        for (TileOverlay overlay : mTileOverlays) {
            for (int y = Math.max(0, (int) Math.floor(cy - reach)); y <= Math.min(count - 1, (int) Math.floor(cy + reach)); y++) {
                for (int x = (int) Math.floor(cx - reach); x <= (int) Math.floor(cx + reach); x++) {
                    // Providers are called on the UI thread while drawing, unlike Play services,
                    // which calls them on background threads.
                    Tile tile = overlay.getTileProvider().getTile(((x % count) + count) % count, y, zoom);
                    Bitmap bitmap = tile == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    if (bitmap != null) {
                        float left = (float) (width / 2f + (x - cx) * size);
                        float top = (float) (height / 2f + (y - cy) * size);
                        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + size, top + size), null);
                    }
                }
            }
        }
        canvas.restore();
    }
}
