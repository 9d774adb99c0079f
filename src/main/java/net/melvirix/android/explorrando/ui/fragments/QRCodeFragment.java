/*
 * Scans barcodes with the camera and accepts the first one whose raw value is an http or https URL
 * on the track host under the /tracks/ path. The detection callbacks inherited from
 * BarcodeFragment post each candidate to a Handler, and there mValidated lets only one code
 * through. An accepted code is stored with DataUtils, the back stack is emptied and TracksFragment
 * replaces this screen. A rejected code has its graphic tinted, vibrates at most once per three
 * seconds and shows an error message that a delayed runnable later resets. A floating button
 * toggles the camera torch.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.audio.SoundPlayer;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.qrcode.BarcodeFragment;
import net.melvirix.android.explorrando.qrcode.BarcodeGraphic;
import net.melvirix.android.explorrando.ui.fab.FloatingActionButton;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class QRCodeFragment extends BarcodeFragment implements View.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(QRCodeFragment.class);

    private TextView tvTitle;
    private TextView tvMessage;
    private FloatingActionButton btnFlash;
    /**
     * Set after an error vibration and cleared 3000 ms later by mRestartVibrations, so a bad code
     * held in view does not buzz on every frame.
     */
    private Boolean mVibrationsDisabled = false;
    /**
     * Once true, no further barcode is checked. Nothing here sets it back to false, so this
     * fragment accepts a single code.
     */
    private Boolean mValidated = false;
    private SoundPlayer mSoundPlayer;
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrscan, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvTitle = (TextView)getView().findViewById(android.R.id.title);
        tvMessage = (TextView)getView().findViewById(R.id.message);
        btnFlash = (FloatingActionButton)getView().findViewById(R.id.action_scan_flash);
        mSoundPlayer = new SoundPlayer(getActivity());

        /** Setup listeners */
        btnFlash.setOnClickListener(this);

        /** Setup fonts */
        TypefaceUtils.setTypeface(getActivity(), tvTitle, Typeface.BOLD);
        TypefaceUtils.setTypeface(getActivity(), tvMessage, Typeface.ITALIC);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The beep is loaded on resume and unloaded on pause, so the sound is held only while the
        // scanner is in the foreground.
        mSoundPlayer.loadSound(R.raw.barcode);
    }


    @Override
    public void onPause() {
        mSoundPlayer.unloadSound(R.raw.barcode);
        super.onPause();
    }


    @Override
    public void onDetach() {
        if(mHandler != null) {
            // Passing null drops every pending runnable, including the delayed message and
            // vibration resets, so none of them runs after detach.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDetach();
    }


    @Override
    public void onDestroy() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if(mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        super.onDestroy();
    }


    @Override
    public void onDetectNewItem(int id, final Barcode item, final BarcodeGraphic graphic) {
        super.onDetectNewItem(id, item, graphic);
        if(!mValidated) {
            checkBarcode(item, graphic);
        }
    }


    @Override
    public void onDetectUpdate(final Detector.Detections<Barcode> detectionResults, final Barcode item, final BarcodeGraphic graphic) {
        super.onDetectUpdate(detectionResults, item, graphic);
        if(!mValidated) {
            checkBarcode(item, graphic);
        }
    }


    private void checkBarcode(final Barcode barcode, final BarcodeGraphic graphic) {
        // Posting runs the check on the thread that created mHandler in onCreate, the main thread,
        // where views can be changed and fragment transactions committed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A code's first frame posts two checks (new item and update) before either runs.
                if(mValidated) {
                    return;
                }
                if(isValid(barcode.rawValue)) {
                    mValidated = true;

                    graphic.setColor(getResources().getColor(R.color.qr_scan_added));
                    mSoundPlayer.play(R.raw.barcode, 1.0f);
                    Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    // Pattern {0, 100} means no delay and one 100 ms pulse; -1 means the pattern
                    // does not repeat.
                    v.vibrate(new long[] {0, 100}, -1);

                    // Cancels any error-message reset still pending from an earlier invalid code,
                    // because this screen is about to be replaced.
                    mHandler.removeCallbacks(mResetMessage);
                    DataUtils.setDataUrl(getActivity(), barcode.rawValue);
                    // Popping with a null name and the INCLUSIVE flag empties the whole back
                    // stack, so Back from the track list does not return to the scanner.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(
                                    R.anim.scale_in, R.anim.scale_out,
                                    R.anim.scale_in_reverse, R.anim.scale_out_reverse
                            )
                            .replace(R.id.main_content, TracksFragment.newInstance())
                            .commit();
                }
                else {
                    graphic.setColor(getResources().getColor(R.color.qr_scan_error));
                    if(!mVibrationsDisabled) {
                        Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        // Three 100 ms pulses separated by 100 ms pauses, played only while
                        // vibrations are enabled. After that the scanner stays silent until
                        // mRestartVibrations runs.
                        v.vibrate(new long[] {0, 100, 100, 100, 100, 100}, -1);
                        mVibrationsDisabled = true;
                    }

                    tvMessage.setText(R.string.qrscan_details_invalid);
                    tvMessage.setTextColor(getResources().getColor(R.color.light_orange));
                    // Every invalid check posts another pair of delayed resets.
                    mHandler.postDelayed(mResetMessage, 3000);
                    mHandler.postDelayed(mRestartVibrations, 3000);
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        // mCameraSource comes from BarcodeFragment. When it is null, the click does nothing.
        if(view.getId() == R.id.action_scan_flash && mCameraSource != null) {
            String mode = mCameraSource.getFlashMode();
            // When the mode is off, the torch is switched on. Any other mode, including null,
            // switches the flash off.
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF.equals(mode) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);

            // The mode is read again so that the icon shows what the camera reports, not what was
            // requested.
            mode = mCameraSource.getFlashMode();
            btnFlash.setIcon(Camera.Parameters.FLASH_MODE_OFF.equals(mode) ? R.drawable.ic_flash_off_white_24px : R.drawable.ic_flash_on_white_24px);
        }
    }


    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            // Removing its own pending copies means the message resets only once. For example,
            // failures at 0 s and 1 s queue resets for 3 s and 4 s; the run at 3 s removes the one
            // due at 4 s.
            mHandler.removeCallbacks(mResetMessage);
            tvMessage.setText(R.string.qrscan_details_normal);
            tvMessage.setTextColor(getResources().getColor(R.color.dark));
        }
    };


    private Runnable mRestartVibrations = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mRestartVibrations);
            mVibrationsDisabled = false;
        }
    };


    /**
     * Returns true only when the host ends with the track host and the whole URL matches the
     * pattern. The match ignores case and allows https and a www prefix. For example, an https URL
     * on the www host with path /tracks/42 passes, but the same host with path /maps fails the
     * regex. A value without a host makes getHost() return null, and the exception this causes is
     * caught, giving false.
     */
    public boolean isValid(String url) {
        try {
            Uri uri = Uri.parse(url);
            if(uri.getHost().endsWith("tracks.trailguide.example")) {
                Pattern p = Pattern.compile("^http(?:s)?:\\/\\/(?:www\\.)?tracks.trailguide.example\\/tracks/.*", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(uri.toString());

                if(m.matches()) {
                    return true;
                }
            }
        }
        catch(Exception e) {
            // URI is invalid -> not a valid track URL
        }
        return false;
    }
}
