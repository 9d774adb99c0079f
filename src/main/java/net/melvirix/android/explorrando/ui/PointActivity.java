package net.melvirix.android.explorrando.ui;

import android.app.Fragment;
import android.os.Bundle;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.Point;
import net.melvirix.android.explorrando.ui.fragments.InformationFragment;
import net.melvirix.android.explorrando.ui.fragments.PhotosphereFragment;

/**
 * Shows the content of the Point passed as the "point" extra: its photosphere when it has one,
 * else its information. Back (and the fragments' close buttons, through BaseActivity) returns to
 * the map.
 */
public class PointActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        // After a recreation the platform restores the fragment already shown.
        if (savedInstanceState == null) {
            // The "point" extra is read without a null check, so every caller must pass one.
            Point point = getIntent().getParcelableExtra("point");
            Fragment fragment = point.photosphere != null
                    ? PhotosphereFragment.newInstance(point.photosphere)
                    : InformationFragment.newInstance(point.information, point.name, point.icon);
            // No back-stack entry, so BaseActivity's BACK handling finds the stack empty and goes
            // back to the map.
            getFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
