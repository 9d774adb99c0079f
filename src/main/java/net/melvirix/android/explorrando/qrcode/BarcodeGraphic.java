/*
 * Holds the latest sighting of one barcode, set from the detector's thread, and draws its bounding
 * box mapped from preview to view coordinates.
 */
package net.melvirix.android.explorrando.qrcode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import net.melvirix.android.explorrando.camera.GraphicOverlay;

/**
 * Draws the box of a detected barcode in its colour.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private int mId;
    private final Paint mRectPaint = new Paint();
    /**
     * Volatile because updateItem runs on the detector's thread while draw runs on the UI thread.
     */
    private volatile Barcode mBarcode;

    public BarcodeGraphic(GraphicOverlay overlay, int color) {
        super(overlay);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);
        mRectPaint.setColor(color);
    }

    public void setId(int id) {
        mId = id;
    }

    public void setColor(int color) {
        mRectPaint.setColor(color);
        postInvalidate();
    }

    /** Takes the latest sighting of the barcode and redraws. */
    public void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once, so the null check and the drawing use the same sighting.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());
        // Example: with the front camera, a box from 100 to 300 in a 1080-wide view at factor 1
        // maps to 980 and 780; sorting then makes it 780 to 980.
        rect.set(translateX(rect.left), translateY(rect.top), translateX(rect.right), translateY(rect.bottom));
        // Mirroring for the front camera swaps the sides.
        rect.sort();
        canvas.drawRect(rect, mRectPaint);
    }
}
