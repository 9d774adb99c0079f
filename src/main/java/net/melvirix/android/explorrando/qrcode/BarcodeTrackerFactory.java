/*
 * Creates a tracker for each barcode the multiprocessor reports, handing every tracker the same
 * listener, overlay and graphic that were given to the constructor.
 */
package net.melvirix.android.explorrando.qrcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.explorrando.camera.GraphicOverlay;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode>
{
    private BarcodeGraphicTracker.DetectionListener mDetectionListener;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private BarcodeGraphic mGraphic;

    BarcodeTrackerFactory(BarcodeGraphicTracker.DetectionListener listener,
                          GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay,
                          BarcodeGraphic barcodeGraphic) {
        mDetectionListener = listener;
        mGraphicOverlay = barcodeGraphicOverlay;
        mGraphic = barcodeGraphic;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The graphic is passed as is, not copied, so all trackers alive at the same time update
        // and add the one BarcodeGraphic.
        return new BarcodeGraphicTracker(mDetectionListener, mGraphicOverlay, mGraphic);
    }
}
