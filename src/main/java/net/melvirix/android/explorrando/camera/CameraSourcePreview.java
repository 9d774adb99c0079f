/*
 * Starts a CameraSource only once there is both a start request and a live drawing surface,
 * whichever comes last, then tells the overlay the preview's size as shown and the camera's
 * facing. The surface callback and start both go through startIfReady. A successful start uses up
 * the request, so a surface created again later does not restart the camera until start is called
 * again.
 */
package net.melvirix.android.explorrando.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import static net.melvirix.android.explorrando.util.LogUtils.LOGE;
import static net.melvirix.android.explorrando.util.LogUtils.makeLogTag;

/**
 * Shows the camera preview on a SurfaceView. The camera starts once the surface exists. Every
 * child (the SurfaceView, and an overlay placed inside) fills the whole view.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = makeLogTag(CameraSourcePreview.class);

    private final SurfaceView mSurfaceView;
    /**
     * Set by start; cleared by stop and by a successful start.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceAvailable = true;
                try {
                    // This callback cannot pass the error to start's caller, so it is only logged
                    // and the request stays pending.
                    startIfReady();
                } catch (IOException e) {
                    LOGE(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only records that the surface is gone; the camera is stopped through stop.
                mSurfaceAvailable = false;
            }
        });
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            // Dropped so later stop and release calls do nothing with the released source.
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            // Cleared only after start returns, so a failed start is tried again on the next
            // surfaceCreated.
            mStartRequested = false;
            if (mOverlay != null) {
                // In portrait the preview is shown turned, so its sides swap.
                Size size = mCameraSource.getPreviewSize();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Example: a 1280x960 preview in portrait is given to the overlay as 960 wide
                    // and 1280 high.
                    mOverlay.setCameraInfo(size.getHeight(), size.getWidth(), mCameraSource.getCameraFacing());
                } else {
                    mOverlay.setCameraInfo(size.getWidth(), size.getHeight(), mCameraSource.getCameraFacing());
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Positions are relative to this view, so each child spans from 0,0 to this view's own
            // width and height.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
