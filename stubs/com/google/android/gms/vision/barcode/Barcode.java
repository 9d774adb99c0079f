// Stand-in for Google Play services' com.google.android.gms.vision.barcode.Barcode: a decoded code
// with its text and where it lies in the (upright) frame.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;
    private final Rect mBoundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        mBoundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }
}
