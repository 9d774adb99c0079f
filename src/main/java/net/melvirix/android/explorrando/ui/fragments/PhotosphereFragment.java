/*
 * Shows a panoramic photo on an OpenGL surface, plays its sound and reacts when the user taps a
 * zone on the sphere. The Photosphere comes from the arguments in onCreate or from saved state;
 * onViewCreated then builds the renderer, surface view, sensor listener and gesture detector, and
 * picks sensor or touch rotation. onTouch turns drags into renderer rotation in touch mode and
 * forwards every event to the GestureDetector, whose tap callbacks call onTap to find the nearest
 * zone. onPause and onResume pause and resume sound and sensors; onDetach and onDestroy release
 * the players and empty mHandler.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.audio.SoundPlayer;
import net.melvirix.android.explorrando.content.Photosphere;
import net.melvirix.android.explorrando.content.PhotosphereZone;
import net.melvirix.android.explorrando.photosphere.AccelerometerCompassListener;
import net.melvirix.android.explorrando.photosphere.PhotosphereGLSurfaceView;
import net.melvirix.android.explorrando.photosphere.PhotosphereRenderer;
import net.melvirix.android.explorrando.photosphere.SensorsFactory;
import net.melvirix.android.explorrando.photosphere.SensorsListener;
import net.melvirix.android.explorrando.ui.fab.FloatingActionButton;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class PhotosphereFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    public static final String TAG = LogUtils.makeLogTag(PhotosphereFragment.class);

    private RelativeLayout mContent;
    private TextView tvMessage, tvTest;
    private FloatingActionButton btnRotation;

    private Handler mHandler;
    private MediaPlayer mAudioPlayer;
    private SoundPlayer mSoundPlayer;

    /**
     * True while drags rotate the view and sensors are stopped; it decides whether onResume
     * restarts sensors and whether the mode message hides itself.
     */
    private boolean useTouchRotation = false;
    private PhotosphereGLSurfaceView photosphereGLSurfaceView;
    private PhotosphereRenderer photosphereRenderer;
    private SensorsListener sensorsListener;
    private GestureDetector mDetector;
    /**
     * touchXRot and touchYRot accumulate the drag rotation sent to the renderer; touchXPos and
     * touchYPos keep the last pointer position, with the X field holding the screen Y and the Y
     * field the screen X.
     */
    private float touchXRot, touchYRot, touchXPos, touchYPos;

    private Photosphere mPhotosphere = null;

    /**
     * The sphere travels as a Parcelable under the same key that onSaveInstanceState writes and
     * both onCreate and onViewCreated read.
     */
    public static PhotosphereFragment newInstance(Photosphere photosphere) {
        PhotosphereFragment fragment = new PhotosphereFragment();
        Bundle args = new Bundle();
        args.putParcelable("photosphere", photosphere);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photosphere, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaces the handler made in onCreate; the message callbacks below are posted on this
        // one.
        mHandler = new Handler();
        // A view made again on return from a zone's information keeps the fragment's players.
        if (mSoundPlayer == null) {
            mSoundPlayer = new SoundPlayer(getActivity(), AudioManager.STREAM_MUSIC);
        }
        if (mAudioPlayer == null) {
            mAudioPlayer = new MediaPlayer();
        }

        // Saved state, when present, takes precedence over the arguments read in onCreate.
        if (savedInstanceState != null) {
            mPhotosphere = savedInstanceState.getParcelable("photosphere");
        }
        tvMessage = (TextView) getView().findViewById(R.id.tvMessage);
        tvTest = (TextView) getView().findViewById(R.id.tvTest);
        mContent = (RelativeLayout) getView().findViewById(android.R.id.content);
        btnRotation = (FloatingActionButton) getView().findViewById(R.id.btnRotation);

        TypefaceUtils.setTypeface(getActivity(), tvMessage, Typeface.ITALIC);
        TypefaceUtils.setTypeface(getActivity(), tvTest, Typeface.ITALIC);

        getView().findViewById(R.id.ivBack).setOnClickListener(this);
        btnRotation.setOnClickListener(this);


        // Without a sphere the screen stays bare: no renderer, surface view, gesture detector or
        // sound.
        if (mPhotosphere != null) {
            tvTest.setVisibility(mPhotosphere.testMode ? View.VISIBLE : View.GONE);
            photosphereRenderer = new PhotosphereRenderer(getActivity());
            try {
                // A failure leaves sensorsListener null, which forces touch rotation below and
                // keeps the button from switching to sensors.
                this.sensorsListener = SensorsFactory.getSensorsListener(getActivity(), photosphereRenderer);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "error occurred getting sensors", e);
            }

            if (mPhotosphere.picture != null) {
                try {
                    Bitmap image = BitmapFactory.decodeFile(mPhotosphere.picture);
                    // decodeFile returns null rather than throwing for an unreadable file, so null
                    // is turned into an IOException to reach the same error path.
                    if (image == null) {
                        throw new IOException("unreadable picture " + mPhotosphere.picture);
                    }
                    photosphereRenderer.setImage(image);
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, "error occurred loading photosphere", e);
                    tvMessage.setText(R.string.error_load_photosphere);
                    tvMessage.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(mHideMessage);
                    // The error text is timed out only in sensor mode; in touch mode it stays
                    // until a touch posts mHideMessage.
                    if (!useTouchRotation) {
                        mHandler.postDelayed(mHideMessage, 4000l);
                    }
                }
            }
            photosphereGLSurfaceView = new PhotosphereGLSurfaceView(getActivity(), photosphereRenderer);
            mContent.addView(photosphereGLSurfaceView);
            photosphereGLSurfaceView.setKeepScreenOn(true);

            float[] orientation = {
                    0.f,
                    0.f,
                    (float) Math.toRadians((mPhotosphere.orientation + 450) % 360)
            };
            photosphereRenderer.setOrientation(orientation);
            photosphereRenderer.handleZoomChange(2);

            // The touch listener is attached only in this branch, so onTouch can rely on the
            // renderer, surface view and detector built here.
            photosphereGLSurfaceView.setOnTouchListener(PhotosphereFragment.this);
            mDetector = new GestureDetector(getActivity(), gestureListener);
            mDetector.setOnDoubleTapListener(tapListener);

            // Starting matrix, a permutation of the three axes; the rotation button restores the
            // same values.
            photosphereRenderer.setRotationMatrix(new float[]{
                    0.0f, 1.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 1.0f, 0.0f,
                    1.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f
            });

            // A listener other than AccelerometerCompassListener starts in sensor mode; that
            // listener or no listener starts in touch mode, and the button can still switch to
            // sensors when a listener exists.
            if (sensorsListener != null && !(sensorsListener instanceof AccelerometerCompassListener)) {
                useTouchRotation = false;
                sensorsListener.start();
                displayRotationModeMessage();
            } else {
                useTouchRotation = true;
                displayRotationModeMessage();
            }
            updateRotationButton();

            try {
                // Any failure here, including a null or unreadable sound path, releases and nulls
                // the player, so later pause, resume and release calls skip it.
                play(mPhotosphere.sound);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "error occurred initializing audio player", e);
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // passage d'arguments
        Bundle args = getArguments();
        // Arguments are set only by newInstance, so the fragment must be created through it.
        mPhotosphere = args.getParcelable("photosphere");
        mHandler = new Handler();
        // Volume keys adjust the music stream used by both players while this activity is shown.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotosphere != null) {
            outState.putParcelable("photosphere", mPhotosphere);
        }
    }

    private void play(String path) throws IOException {
        // Reset returns the player to idle, so a data source can be set whatever state it was in.
        this.mAudioPlayer.reset();
        FileInputStream is = new FileInputStream(path);
        try {
            this.mAudioPlayer.setDataSource(is.getFD());
            this.mAudioPlayer.prepare();
        } finally {
            // The stream is closed once prepare has read from its descriptor, and also if setting
            // the source or preparing throws.
            is.close();
        }
        startPlayer();
    }

    private void pausePlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
        }
    }

    private void startPlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.start();
        }
    }

    /**
     * Stops playback and releases the player. The player is dropped right after by setting the
     * field to null.
     */
    private void releasePlayer() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer.release();
        }
    }

    @Override
    public void onPause() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            pausePlayer();
        }
        // Sensors are stopped in both modes; onResume restarts them only when not in touch mode.
        if (sensorsListener != null) {
            sensorsListener.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes after onPause; a sphere without a playable sound has no player.
        if (mAudioPlayer != null) {
            startPlayer();
        }
        if (sensorsListener != null && !useTouchRotation) {
            sensorsListener.start();
        }
    }

    @Override
    public void onDetach() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // Releasing here and again in onDestroy does no harm because releasePlayer and the
        // sound-player step both check for null first.
        releasePlayer();
        mAudioPlayer = null;
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        releasePlayer();
        mAudioPlayer = null;
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        super.onDestroy();
    }

    // organisation de l'affichage
    private Runnable mHideMessage = new Runnable() {
        @Override
        public void run() {
            tvMessage.setVisibility(View.GONE);
        }
    };

    private void displayRotationModeMessage() {
        tvMessage.setText(useTouchRotation ? R.string.explorrando_touch_rotation : R.string.explorrando_auto_rotation);
        tvMessage.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mHideMessage);

        // In touch mode the hint stays visible until the user touches the sphere.
        if (!useTouchRotation) {
            mHandler.postDelayed(mHideMessage, 4000l);
        }
    }

    private void updateRotationButton() {
        btnRotation.setIcon(useTouchRotation ? R.drawable.ic_touch_screen : R.drawable.ic_rotation);
    }

    // listeners pour la vue
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack: {
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case R.id.btnRotation: {
                // The view goes back to the starting orientation before the mode changes, so every
                // switch starts from the same view.
                if(photosphereRenderer != null){
                    touchXRot = 0.0f;
                    touchYRot = 0.0f;
                    photosphereRenderer.setTouchRotation(0.0f, 0.0f);
                    photosphereRenderer.setRotationMatrix(new float[]{
                            0.0f, 1.0f, 0.0f, 0.0f,
                            0.0f, 0.0f, 1.0f, 0.0f,
                            1.0f, 0.0f, 0.0f, 0.0f,
                            0.0f, 0.0f, 0.0f, 1.0f
                    });
                }
                // Sensor mode is entered only from touch mode with a listener; otherwise the
                // result is touch mode, so without sensors each press keeps touch mode and only
                // resets the view.
                if (useTouchRotation && sensorsListener != null) {
                    sensorsListener.start();
                    useTouchRotation = false;
                    displayRotationModeMessage();
                } else {
                    if(sensorsListener != null){
                        sensorsListener.stop();
                    }
                    useTouchRotation = true;
                    displayRotationModeMessage();
                }
                updateRotationButton();
                break;
            }
        }
    }

    // on appui
    private void onTap(MotionEvent ev)
    {
        // Moves the origin to the surface centre with y pointing up: on a 1080×1920 surface a tap
        // at (540, 400) gives (0, 560); the halving uses integer division.
        float x = ev.getX() - (photosphereGLSurfaceView.getWidth() / 2);
        float y = (photosphereGLSurfaceView.getHeight() / 2 ) - ev.getY();
        // pt is the 3-D point the surface view maps the tap to; it is compared with each zone's x,
        // y and z.
        float[] pt = photosphereGLSurfaceView.touch(x, y);

        // Linear search by Euclidean distance; starting at Float.MAX_VALUE makes the first zone
        // the first candidate, and the strict comparison keeps the earlier zone on a tie.
        float d = Float.MAX_VALUE;
        PhotosphereZone nearest = null;
        if (mPhotosphere.zones != null) {
            for (int i = 0; i < mPhotosphere.zones.size(); i++) {
                PhotosphereZone zone = mPhotosphere.zones.get(i);
                float distance = (float)Math.sqrt(Math.pow(zone.x - pt[0], 2) + Math.pow(zone.y - pt[1], 2) + Math.pow(zone.z - pt[2], 2));
                LogUtils.LOGD(TAG, String.format("id: %d d: %.2f", zone.id, distance));
                if (distance < d) {
                    nearest = zone;
                    d = distance;
                }
            }
        }
        // A zone counts only when the point lies within its radius; otherwise the else branch, in
        // test mode, reports the point and, if any, the nearest zone.
        if (nearest != null && d <= nearest.radius) {
            LogUtils.LOGD(TAG, String.format("nearest: id: %d d: %.2f", nearest.id, d));
            if (d <= nearest.radius) {
                if (mPhotosphere.testMode) {
                    tvTest.setText(getString(R.string.test_zone_activated, nearest.id, d));
                }
                mSoundPlayer.play(R.raw.beep, 1.0f);

                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // vibre pendant un certain temps
                long[] pattern = {0l, 100l};
                // Waits 0 ms then vibrates 100 ms; -1 means the pattern is not repeated.
                v.vibrate(pattern, -1);

                // lance le fragment d'informations en passant en arguments les informations liees a la
                // zone sensible
                if (nearest.information != null) {
                    // Added to the back stack, so back returns to this fragment and its view is
                    // created again.
                    getFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                            InformationFragment.newInstance(nearest.information, nearest.name, null)).addToBackStack(null).commit();
                }
            }
        } else {
            if (mPhotosphere.testMode) {
                if (nearest != null) {
                    tvTest.setText(getString(R.string.test_touched_too_far, pt[0], pt[1], pt[2], nearest.id, d));
                } else {
                    tvTest.setText(getString(R.string.test_touched_no_zone, pt[0], pt[1], pt[2]));
                }
            }
            LogUtils.LOGD(TAG, String.format("x: %.2f;y: %.2f;z: %.2f", pt[0], pt[1], pt[2]));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (useTouchRotation) {
            // Each event in touch mode schedules mHideMessage 250 ms later, hiding the mode hint
            // once the user interacts.
            mHandler.postDelayed(mHideMessage, 250l);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchXPos = event.getY();
                touchYPos = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float dx = event.getY() - touchXPos;
                float dy = event.getX() - touchYPos;
                touchXPos = event.getY();
                touchYPos = event.getX();
                // Half the view height, computed in int, sets the sensitivity: for a 1920 px view,
                // scale is 960 and a 480 px drag adds 0.5 to the rotation.
                float scale = getView().getHeight() / 2;
                touchXRot += dx / scale;
                touchYRot += dy / scale;
                photosphereRenderer.setTouchRotation(touchXRot, touchYRot);
                photosphereGLSurfaceView.requestRender();
            }
        }
        // Every event reaches the detector in both modes; because onDown returns true, the down
        // event is consumed and the view keeps receiving the rest of the gesture.
        return mDetector.onTouchEvent(event);
    }

    /**
     * Only onDown's true matters for tap detection; the other callbacks do nothing.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    /**
     * A single tap reaches onTap once the detector rules out a double tap; a double tap calls it
     * once with the first tap's down event.
     */
    private GestureDetector.OnDoubleTapListener tapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    };
}
