/*
 * Shows a pattern lock and opens the settings screen when the drawn pattern matches a stored
 * reference. onViewCreated hashes a seven-cell list into verifPattern, wires the LockPatternView
 * to this fragment and shows an animated five-cell pattern. Each finished drawing comes back
 * through onPatternDetected to comparePattern, which checks it in a LoadingDialog task. A match
 * empties the back stack and swaps in SettingsFragment; a miss shows an error text and marks the
 * drawing wrong, and timed callbacks later restore the prompt and clear the view.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.lock.LockPatternUtils;
import net.melvirix.android.explorrando.lock.LockPatternView;
import net.melvirix.android.explorrando.lock.util.IEncrypter;
import net.melvirix.android.explorrando.lock.util.LoadingDialog;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class LockFragment extends Fragment implements View.OnClickListener, LockPatternView.OnPatternListener {

    public static LockFragment newInstance() {
        return new LockFragment();
    }

    /**
     * When set, the check decrypts verifPattern to cells and compares the lists; while null, SHA-1
     * strings are compared instead.
     */
    private IEncrypter mEncrypter = null;
    /**
     * SHA-1 characters of the reference list; while null, every drawing is rejected.
     */
    private char[] verifPattern;
    /**
     * Holds first the list that is hashed, then the five cells shown by setPattern.
     */
    private List<LockPatternView.Cell> currentPattern = null;
    private LockPatternView.DisplayMode displayMode = null;

    private LockPatternView patternView;
    private TextView tvMessage;

    private Handler mHandler;
    /**
     * Restores the attempt prompt once an error message has been shown for its delay.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            tvMessage.setText(R.string.explorrando_lock_attempt);
        }
    };

    /**
     * Wipes the drawing two seconds after a miss, then runs the empty cleared callback so the view
     * is ready for a new try.
     */
    private final Runnable mPatternViewReloader = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
            onPatternCleared();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lock, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandler = new Handler();
        // pattern attendu, stocke sous forme de hash SHA-1
        this.currentPattern = new ArrayList<>();
        this.currentPattern.add(LockPatternView.Cell.of(2, 0));
        this.currentPattern.add(LockPatternView.Cell.of(1, 0));
        this.currentPattern.add(LockPatternView.Cell.of(0, 0));
        this.currentPattern.add(LockPatternView.Cell.of(1, 1));
        this.currentPattern.add(LockPatternView.Cell.of(2, 2));
        this.currentPattern.add(LockPatternView.Cell.of(1, 2));
        this.currentPattern.add(LockPatternView.Cell.of(0, 2));
        this.verifPattern = LockPatternUtils.patternToSha1(currentPattern).toCharArray();

        //HARDCODE
        this.currentPattern = new ArrayList<LockPatternView.Cell>();
        // The replacement list no longer matches the hash; it is only displayed.
        this.currentPattern.add(LockPatternView.Cell.of(1, 0));
        this.currentPattern.add(LockPatternView.Cell.of(0, 1));
        this.currentPattern.add(LockPatternView.Cell.of(1, 2));
        this.currentPattern.add(LockPatternView.Cell.of(2, 1));
        this.currentPattern.add(LockPatternView.Cell.of(1, 1));

        // set animated display mode for pattern.
        this.displayMode = LockPatternView.DisplayMode.Animate;

        patternView = (LockPatternView) getView().findViewById(R.id.lockPatternView);
        tvMessage = (TextView) getView().findViewById(R.id.tvMessage);
        getView().findViewById(R.id.ivBack).setOnClickListener(this);
        TypefaceUtils.setTypeface(getActivity(), (TextView) getView().findViewById(android.R.id.title), Typeface.BOLD);

        TypefaceUtils.setTypeface(getActivity(), tvMessage, Typeface.ITALIC);

        // init pattern view.
        boolean hapticFeedbackEnabled = false;
        try {
            // A missing setting reads as 0 (off), any non-zero value turns feedback on, and an
            // exception leaves it off.
            hapticFeedbackEnabled = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
        } catch (Exception ignore) {

        }
        patternView.setTactileFeedbackEnabled(hapticFeedbackEnabled);
        patternView.setInStealthMode(false);
        patternView.setOnPatternListener(this);
        patternView.setPattern(displayMode, this.currentPattern);
    }

    /**
     * compare Pattern.
     */
    private void comparePattern(final List<LockPatternView.Cell> pattern) {
        if (pattern == null) {
            return;
        }

        // The Boolean from doInBackground is handed to onPostExecute, which updates the views.
        new LoadingDialog<Void, Void, Boolean>(getActivity(), false) {

            @Override
            protected Boolean doInBackground(Void... params) {
                //verification du hash precedent
                if (verifPattern != null) {
                    //verification si encryption new- ancienne version
                    List<LockPatternView.Cell> verif = null;
                    if (mEncrypter != null) {
                        //decryptage new version
                        verif = mEncrypter.decrypt(getActivity(), verifPattern);
                        // The decrypted cells are compared with the drawn cells.
                        return pattern.equals(verif);
                    }
                    //decryptage ancienne version
                    else {
                        // Hashes the drawing the same way as the reference and compares character
                        // by character, so only a drawing whose hash string equals the stored one
                        // passes.
                        if (Arrays.equals(verifPattern, LockPatternUtils.patternToSha1(pattern).toCharArray())) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                } else//pattern hashe inexistant
                {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // reconnexion possible
                if (result) {
                    patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the replace
                    // below is not added to the back stack, so back cannot return to the lock
                    // screen.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                            .replace(R.id.fragmentContainer, SettingsFragment.newInstance()).commit();
                }
                //mauvais pattern
                else {
                    displayMessage(getString(R.string.explorrando_lock_error));
                    patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    // Posted on the view rather than on mHandler, so the handler cleanup in
                    // onDetach and onDestroy does not cancel it.
                    patternView.postDelayed(mPatternViewReloader, 2000);
                }
            }

        }.execute();
    }

    public void displayMessage(String message) {
        this.tvMessage.setText(message);
        // Removing first restarts the 3 s timer: errors at 0 s and 1 s restore the prompt at 4 s,
        // not 3 s.
        mHandler.removeCallbacks(mResetMessage);
        this.mHandler.postDelayed(mResetMessage, 3000l);
    }

    @Override
    public void onDetach() {
        if (mHandler != null) {
            // Passing null drops every pending callback, so mResetMessage cannot touch the text
            // view after the fragment goes; the null check lets the second of these two identical
            // cleanups do nothing.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // Only a finished drawing is checked; the other pattern callbacks are empty.
        comparePattern(pattern);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack: {
                // Sends only a BACK key-up, leaving the exit to the activity's own back-key
                // handling.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
        }
    }
}
