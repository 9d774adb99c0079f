package net.melvirix.android.explorrando.ui;

import android.app.Fragment;
import android.os.Bundle;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.ui.fragments.LockFragment;
import net.melvirix.android.explorrando.ui.fragments.SettingsFragment;
import net.melvirix.android.explorrando.util.PrefUtils;

/**
 * Opened for a result from the track list and the map. While user actions are limited the
 * settings sit behind the pattern lock. SettingsFragment sets the result itself: 2 when the track
 * was erased, 3 when the data must be downloaded again.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (savedInstanceState == null) {
            // The limit is read afresh each time the screen opens, so a change shows on the next
            // opening.
            Fragment fragment = PrefUtils.areUserActionsLimited(this)
                    ? LockFragment.newInstance() : SettingsFragment.newInstance();
            // No back-stack entry, so BACK leaves the activity with whatever result the fragment
            // has set.
            getFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
