// Stand-in for Google Play services' com.google.android.gms.vision.MultiProcessor: keeps one
// tracker per detected item id and tells it when its item is new, seen, missing or gone.
package com.google.android.gms.vision;

import android.util.SparseArray;
import android.util.SparseIntArray;

public class MultiProcessor<T> implements Detector.Processor<T> {
    /** Frames an item may be missing before its tracker is done. */
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> mFactory;
    private final SparseArray<Tracker<T>> mTrackers = new SparseArray<>();
    private final SparseIntArray mMissedFrames = new SparseIntArray();

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    /**
     * Unlike the Play services builder, which offers setMaxGapFrames, this stub's builder takes
     * only the factory, so every processor allows the fixed MAX_GAP_FRAMES gap.
     */
    public static class Builder<T> {
        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = mTrackers.get(id);
            if (tracker == null) {
                tracker = mFactory.create(item);
                tracker.onNewItem(id, item);
                mTrackers.put(id, tracker);
            }
            mMissedFrames.put(id, 0);
            tracker.onUpdate(detections, item);
        }
        for (int i = mTrackers.size() - 1; i >= 0; i--) {
            int id = mTrackers.keyAt(i);
            if (items.indexOfKey(id) >= 0) {
                continue;
            }
            int missed = mMissedFrames.get(id) + 1;
            if (missed > MAX_GAP_FRAMES) {
                mTrackers.valueAt(i).onDone();
                mTrackers.removeAt(i);
                mMissedFrames.delete(id);
            } else {
                mMissedFrames.put(id, missed);
                mTrackers.valueAt(i).onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < mTrackers.size(); i++) {
            mTrackers.valueAt(i).onDone();
        }
        mTrackers.clear();
        mMissedFrames.clear();
    }
}
