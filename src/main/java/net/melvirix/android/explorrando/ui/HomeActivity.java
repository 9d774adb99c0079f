package net.melvirix.android.explorrando.ui;

import android.content.Intent;
import android.os.Bundle;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.service.CheckService;
import net.melvirix.android.explorrando.ui.fragments.TracksFragment;
import net.melvirix.android.explorrando.util.PrefUtils;

/**
 * The launcher: shows the track list, which turns to the QR scanner when no data URL is stored.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Only on a first creation: after a recreation the platform restores the fragment, and the
        // reset and service start are not repeated.
        if (savedInstanceState == null) {
            // Data stored by an older version is dropped.
            if (DataUtils.needReset(this)) {
                DataUtils.reset(this);
                DataUtils.updateDataVersion(this);
            }
            // CheckService runs while user actions are limited.
            if (PrefUtils.areUserActionsLimited(this)) {
                // Starting a service that already runs does not create it again, so checks are
                // never doubled.
                startService(new Intent(this, CheckService.class));
            }
            // Added without a back-stack entry, so BACK leaves the activity.
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_content, TracksFragment.newInstance())
                    .commit();
        }
    }
}
