// Stand-in for Google Play services' com.google.android.gms.vision.Detector: finds items in frames
// (detect) and hands them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> mProcessor;

    /** Returns the items found in the frame, keyed by their ids. */
    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    /**
     * Always true here; in Play services it may be false while its detector is unavailable.
     */
    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public synchronized void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (mProcessor != null) {
            mProcessor.receiveDetections(new Detections<>(items));
        }
    }

    public synchronized void release() {
        if (mProcessor != null) {
            mProcessor.release();
            mProcessor = null;
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
