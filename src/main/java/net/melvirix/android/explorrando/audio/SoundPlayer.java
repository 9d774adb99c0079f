package net.melvirix.android.explorrando.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

/**
 * Plays short raw sounds through a SoundPool. After release() every call does nothing.
 */
public class SoundPlayer {
    private final Context mContext;
    private SoundPool mPool;
    /** Raw resource id to SoundPool sample id. */
    private final SparseIntArray mSamples = new SparseIntArray();
    /** Sample ids whose loading has finished. */
    private final SparseBooleanArray mLoaded = new SparseBooleanArray();
    /** Sample ids asked to play before they were loaded, with their volume. */
    private final SparseArray<Float> mPending = new SparseArray<>();

    public SoundPlayer(Context context) {
        this(context, AudioManager.STREAM_MUSIC);
    }

    public SoundPlayer(Context context, int stream) {
        mContext = context;
        // At most 4 sounds play at once.
        mPool = new SoundPool(4, stream, 0);
        mPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Status 0 means success; a failed load is stored as not loaded.
                mLoaded.put(sampleId, status == 0);
                Float volume = mPending.get(sampleId);
                mPending.remove(sampleId);
                // mPool is null after release(), so a load that finishes later plays nothing.
                if (volume != null && status == 0 && mPool != null) {
                    mPool.play(sampleId, volume, volume, 1, 0, 1f);
                }
            }
        });
    }

    public void loadSound(int raw) {
        // Each raw id is loaded once; later calls reuse its sample id.
        if (mPool != null && mSamples.indexOfKey(raw) < 0) {
            mSamples.put(raw, mPool.load(mContext, raw, 1));
        }
    }

    public void unloadSound(int raw) {
        if (mPool != null && mSamples.indexOfKey(raw) >= 0) {
            int sample = mSamples.get(raw);
            mPool.unload(sample);
            mSamples.delete(raw);
            mLoaded.delete(sample);
            mPending.remove(sample);
        }
    }

    /** A sound not loaded yet is loaded and played once its loading has finished. */
    public void play(int raw, float volume) {
        if (mPool == null) {
            return;
        }
        loadSound(raw);
        // The key exists here, since loadSound added it if missing.
        int sample = mSamples.get(raw);
        if (mLoaded.get(sample)) {
            mPool.play(sample, volume, volume, 1, 0, 1f);
        } else {
            // Only the last volume per sample is kept, so several plays before loading ends give
            // one sound.
            mPending.put(sample, volume);
        }
    }

    public void release() {
        if (mPool != null) {
            mPool.release();
            mPool = null;
        }
    }
}
