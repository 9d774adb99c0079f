package net.melvirix.android.explorrando.qrcode;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.camera.CameraSource;
import net.melvirix.android.explorrando.camera.CameraSourcePreview;
import net.melvirix.android.explorrando.camera.GraphicOverlay;
import net.melvirix.android.explorrando.util.LogUtils;

import static net.melvirix.android.explorrando.util.LogUtils.LOGE;
import static net.melvirix.android.explorrando.util.LogUtils.LOGI;
import static net.melvirix.android.explorrando.util.LogUtils.LOGW;

/**
 * Shows a camera preview that detects QR codes only. The detection callbacks below do nothing.
 */
public class BarcodeFragment extends Fragment implements BarcodeGraphicTracker.DetectionListener {
    public static final String TAG = LogUtils.makeLogTag(BarcodeFragment.class);
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    protected CameraSource mCameraSource;

    protected CameraSourcePreview mPreview;
    protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout parameters of the layout's root are not applied against the
        // container.
        return inflater.inflate(R.layout.fragment_barcode, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPreview = (CameraSourcePreview) view.findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) view.findViewById(R.id.graphicOverlay);

        boolean autoFocus = true;
        boolean useFlash = false;

        // The camera source is created here only when permission is already granted. Otherwise it
        // is created in onRequestPermissionsResult.
        int rc = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts nothing while mCameraSource is still null.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The preview is stopped here and released only in onDestroy.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    private void requestCameraPermission() {
        // Check whether a rationale should be shown before requesting the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(getView(), R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Requesting through the fragment sends the result to this fragment's
                            // onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
                        }
                    })
                    .show();
        } else {
            // Camera permission has not been granted yet. Request it directly.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are left to the superclass.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result is treated as a denial. The permission is asked for again, through the
        // rationale, only while the user has not chosen never to be asked again.
        if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            LOGI(TAG, "CAMERA permission was NOT granted.");
            Snackbar.make(getView(), R.string.permission_camera_denied, Snackbar.LENGTH_SHORT).show();
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                requestCameraPermission();
            }
            return;
        }

        LOGI(TAG, "CAMERA permission has now been granted.");
        Snackbar.make(getView(), R.string.permission_camera_granted, Snackbar.LENGTH_SHORT).show();
        boolean autoFocus = true;
        boolean useFlash = false;
        createCameraSource(autoFocus, useFlash);
    }

    protected void startCameraSource() throws SecurityException {
        // An error dialog is shown when Play Services is unavailable, but the preview start below
        // still runs.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 1);
            dlg.show();
        }

        // Null until permission is granted, or after an earlier start failed.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException ex) {
                LOGE(TAG, "Unable to start camera source", ex);
                // After a failure the source is dropped. Later resumes start nothing until
                // createCameraSource runs again.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }


    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getActivity().getApplicationContext();

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        // One graphic object is created here and shared by every tracker the factory makes.
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay, getResources().getColor(R.color.green));
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this, mGraphicOverlay, graphic);
        // MultiProcessor asks barcodeFactory for a tracker for each barcode it follows.
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            LOGW(TAG, "Detector dependencies are not yet available");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver returns the current sticky low-storage
            // intent, or null if there is none.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
            }
        }

        // Creates the camera.  A higher preview resolution helps the barcode detector
        // to detect small barcodes at long distances.
        CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Both callers pass autoFocus true, so continuous-picture focus is requested on these
            // versions.
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // Both callers pass useFlash false, so the flash mode is null.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    @Override
    public void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic) {

    }

    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detectionResults, Barcode item, BarcodeGraphic graphic) {

    }

    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detectionResults, BarcodeGraphic graphic) {

    }
}
