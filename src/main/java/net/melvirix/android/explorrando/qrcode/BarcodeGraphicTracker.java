/*
 * Follows one detected barcode through the vision library's tracker callbacks, keeping its graphic
 * on the overlay while the barcode is seen and forwarding each event to an optional listener.
 * onNewItem tags the graphic with the id, and onUpdate adds it to the overlay and refreshes its
 * item. onMissing and onDone take it off the overlay again.
 */
package net.melvirix.android.explorrando.qrcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.explorrando.camera.GraphicOverlay;

class BarcodeGraphicTracker extends Tracker<Barcode>
{
    /**
     * Implemented by the fragment; each method receives the graphic that the event concerns.
     */
    public interface DetectionListener {
        void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic);
        void onDetectUpdate(Detector.Detections<Barcode> detectionResults, Barcode item, BarcodeGraphic graphic);
        void onDetectMissing(Detector.Detections<Barcode> detectionResults, BarcodeGraphic graphic);
    }

    private GraphicOverlay<BarcodeGraphic> mOverlay;
    private BarcodeGraphic mGraphic;
    private DetectionListener mListener;

    BarcodeGraphicTracker(DetectionListener listener, GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        mListener = listener;
        mOverlay = overlay;
        mGraphic = graphic;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        mGraphic.setId(id);
        if(mListener != null) {
            mListener.onDetectNewItem(id, item, mGraphic);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // Added on every update rather than only once, so the graphic comes back after onMissing
        // has removed it.
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
        if(mListener != null) {
            mListener.onDetectUpdate(detectionResults, item, mGraphic);
        }
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        mOverlay.remove(mGraphic);
        if(mListener != null) {
            mListener.onDetectMissing(detectionResults, mGraphic);
        }
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
