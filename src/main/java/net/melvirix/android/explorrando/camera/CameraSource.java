/*
 * Opens the camera with the asked-for facing, picks the supported preview size and frame-rate
 * range closest to the request, and sends NV21 preview frames to a detector on a single worker
 * thread. The camera, the busy flag and the callback buffers are shared between the main thread
 * and the worker, always under mCameraLock. A frame in work holds one of two callback buffers, and
 * the worker hands that buffer back to the camera once the detector returns; a frame that arrives
 * meanwhile is returned unused. Configure through Builder, then call start; stop and start can
 * repeat, and release comes last.
 */
package net.melvirix.android.explorrando.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.util.Size;
import android.view.Display;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static net.melvirix.android.explorrando.util.LogUtils.LOGD;
import static net.melvirix.android.explorrando.util.LogUtils.makeLogTag;

/**
 * Runs the camera preview and hands each preview frame to a detector on a worker thread. Frames
 * that arrive while one is still in work are dropped.
 */
public class CameraSource {
    private static final String TAG = makeLogTag(CameraSource.class);

    private Context mContext;
    private Detector<?> mDetector;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Requested preview size in pixels; when it is left at zero, start picks the supported size
     * with the smallest width plus height.
     */
    private int mRequestedWidth;
    private int mRequestedHeight;
    /**
     * Frames per second; start multiplies it by 1000 to match the scale of the camera's fps
     * ranges.
     */
    private float mRequestedFps;
    private String mFocusMode;
    private String mFlashMode;

    /** Guards the camera, which the main thread and the worker thread both use. */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private Size mPreviewSize;
    /**
     * Quarter turns, 0 to 3, attached to each frame so the detector sees the image upright.
     */
    private int mRotation;
    private ExecutorService mExecutor;
    /**
     * True from the moment a frame goes to the worker until the detector returns; read and written
     * only under mCameraLock.
     */
    private boolean mBusy;

    public static class Builder {
        /**
         * Each build() returns this same instance, so one Builder yields one source.
         */
        private final CameraSource mSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            mSource.mContext = context;
            mSource.mDetector = detector;
        }

        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mSource.mRequestedWidth = width;
            mSource.mRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mSource.mRequestedFps = fps;
            return this;
        }

        /** A null mode leaves the camera's own. */
        public Builder setFocusMode(String mode) {
            mSource.mFocusMode = mode;
            return this;
        }

        /** A null mode leaves the camera's own. */
        public Builder setFlashMode(String mode) {
            mSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }

    /**
     * Opens the camera and starts its preview on the given surface.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (mCameraLock) {
            // A second start while the camera is open does nothing and keeps the first surface.
            if (mCamera != null) {
                return this;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Scans ids from the highest down, so when several cameras share the facing, the
            // highest-numbered one is used.
            int id = Camera.getNumberOfCameras() - 1;
            while (id >= 0) {
                Camera.getCameraInfo(id, info);
                if (info.facing == mFacing) {
                    break;
                }
                id--;
            }
            if (id < 0) {
                throw new IOException("No camera with facing " + mFacing);
            }
            mCamera = Camera.open(id);

            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = null;
            for (Camera.Size s : params.getSupportedPreviewSizes()) {
                // Distance is the width difference plus the height difference, and strict
                // less-than keeps the earliest of tied sizes. Example: asking for 1280x720,
                // 1280x960 scores 240 and 1024x768 scores 304, so 1280x960 wins.
                if (size == null || Math.abs(s.width - mRequestedWidth) + Math.abs(s.height - mRequestedHeight)
                        < Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight)) {
                    size = s;
                }
            }
            // Example: 30 fps becomes 30000; range 30000-30000 scores 0 and beats 15000-30000,
            // which scores 15000. With no fps requested the target is 0, so the lowest range wins.
            int fps = (int) (mRequestedFps * 1000);
            int[] range = null;
            for (int[] r : params.getSupportedPreviewFpsRange()) {
                if (range == null || Math.abs(r[0] - fps) + Math.abs(r[1] - fps)
                        < Math.abs(range[0] - fps) + Math.abs(range[1] - fps)) {
                    range = r;
                }
            }
            // Stored before any callback can run, because each frame is built with these
            // dimensions.
            mPreviewSize = new Size(size.width, size.height);
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            params.setPreviewFormat(ImageFormat.NV21);
            // Focus and flash keep the camera's defaults when the mode is null or unsupported.
            if (isSupported(params.getSupportedFocusModes(), mFocusMode)) {
                params.setFocusMode(mFocusMode);
            }
            if (isSupported(params.getSupportedFlashModes(), mFlashMode)) {
                params.setFlashMode(mFlashMode);
            }
            mCamera.setParameters(params);
            LOGD(TAG, "Preview " + size.width + "x" + size.height + ", fps range " + range[0] + "-" + range[1]);

            // The turn that shows the preview upright on the display; frames need the same turn.
            Display display = ((DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE))
                    .getDisplay(Display.DEFAULT_DISPLAY);
            // getRotation gives 0 to 3 quarter turns of the display, so this is 0, 90, 180 or 270.
            int degrees = display.getRotation() * 90;
            int angle;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The front preview is mirrored, so its display turn runs the other way. Example:
                // a sensor mounted at 270 with the display at 90 gives angle 0.
                angle = (info.orientation + degrees) % 360;
                mCamera.setDisplayOrientation((360 - angle) % 360);
            } else {
                // Example: a back camera mounted at 90 with the display at 0 gives angle 90, so
                // the preview is turned 90 and mRotation is 1.
                angle = (info.orientation - degrees + 360) % 360;
                mCamera.setDisplayOrientation(angle);
            }
            mRotation = angle / 90;

            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
            // One buffer for the frame in work, one for the camera to fill meanwhile.
            mCamera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
            // Each buffer holds one NV21 frame at 12 bits per pixel; a 1280x960 preview needs
            // 1,843,200 bytes.
            mCamera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
            // A new executor on each start, since stop shuts the previous one down.
            mExecutor = Executors.newSingleThreadExecutor();
            // Reset so the first frame of this run goes to the detector.
            mBusy = false;
            mCamera.startPreview();
        }
        return this;
    }

    /**
     * Stops the preview and closes the camera. The detector is kept, so the source can start again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            if (mExecutor != null) {
                // shutdown lets a frame already handed over finish but takes no new work; that
                // task checks mCamera under the same lock before it returns its buffer.
                mExecutor.shutdown();
                mExecutor = null;
            }
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        // The camera is closed first, so no new frames are handed to the detector once it is
        // released.
        stop();
        mDetector.release();
    }

    /** The preview size chosen at start, null before. */
    public Size getPreviewSize() {
        // Not cleared by stop, so after a stop it still gives the size from the last run.
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /** The open camera's flash mode, else the one asked for. */
    public String getFlashMode() {
        synchronized (mCameraLock) {
            // Read back from the camera, so a mode the camera does not support is not reported
            // here while the camera is open.
            return mCamera != null ? mCamera.getParameters().getFlashMode() : mFlashMode;
        }
    }

    /** Applies the mode to the open camera when the camera supports it. */
    public void setFlashMode(String mode) {
        synchronized (mCameraLock) {
            // Kept even when unsupported or while the camera is closed, so the next start tries it
            // again.
            mFlashMode = mode;
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                if (isSupported(params.getSupportedFlashModes(), mode)) {
                    params.setFlashMode(mode);
                    mCamera.setParameters(params);
                }
            }
        }
    }

    private static boolean isSupported(List<String> modes, String mode) {
        // A null list of modes counts as unsupported.
        return mode != null && modes != null && modes.contains(mode);
    }

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, Camera camera) {
            synchronized (mCameraLock) {
                // A frame delivered after stop finds mCamera null and is dropped.
                if (mCamera == null) {
                    return;
                }
                if (mBusy) {
                    // Handing the buffer straight back lets the camera refill it, so this frame is
                    // simply skipped.
                    mCamera.addCallbackBuffer(data);
                    return;
                }
                mBusy = true;
                // ByteBuffer.wrap shares the array instead of copying it, so the buffer must not
                // go back to the camera until the detector is done with it.
                final Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), mPreviewSize.getWidth(),
                                mPreviewSize.getHeight(), ImageFormat.NV21)
                        .setRotation(mRotation)
                        .build();
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mDetector.receiveFrame(frame);
                        } finally {
                            synchronized (mCameraLock) {
                                mBusy = false;
                                // After stop the buffer is not handed to the released camera.
                                if (mCamera != null) {
                                    mCamera.addCallbackBuffer(data);
                                }
                            }
                        }
                    }
                });
            }
        }
    };
}
