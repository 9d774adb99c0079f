// Stand-in for Google Play services' com.google.android.gms.vision.barcode.BarcodeDetector:
// decodes the QR code in each NV21 frame with ZXing core. A code keeps its id while the same
// value is found in consecutive frames.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {
    private final QRCodeReader mReader = new QRCodeReader();
    private String mLastValue;
    private int mLastId;

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        // Gives at most one code per frame, unlike Play services, which returns every code it
        // finds.
        SparseArray<Barcode> found = new SparseArray<>();
        Frame.Metadata meta = frame.getMetadata();
        int width = meta.getWidth();
        int height = meta.getHeight();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                frame.getGrayscaleImageData().array(), width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            mLastValue = null;
            return found;
        }
        if (!result.getText().equals(mLastValue)) {
            mLastValue = result.getText();
            mLastId++;
        }
        // The code's corner points, turned with the frame into the upright picture.
        Rect box = null;
        for (ResultPoint point : result.getResultPoints()) {
            int x = (int) point.getX();
            int y = (int) point.getY();
            int t = x;
            switch (meta.getRotation()) {
                case 1:
                    x = height - y;
                    y = t;
                    break;
                case 2:
                    x = width - x;
                    y = height - y;
                    break;
                case 3:
                    x = y;
                    y = width - t;
                    break;
            }
            if (box == null) {
                box = new Rect(x, y, x, y);
            } else {
                box.union(x, y);
            }
        }
        found.put(mLastId, new Barcode(mLastValue, box));
        return found;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Only QR codes are decoded, the one format the app asks for. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
