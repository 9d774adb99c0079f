package net.melvirix.android.explorrando.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.Toolbar;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.util.RecentTasksStyler;

/**
 * Base of the app's activities. Every activity layout has a Toolbar with the id toolbar.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs for every activity of the app, before the subclass sets its content view.
        RecentTasksStyler.styleRecentTasksEntry(this);
    }

    public Toolbar getToolbar() {
        // Null when the current layout has no view with this id.
        return (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * The close buttons of the fragments dispatch a bare BACK key-up, which the platform ignores
     * without its key-down; here any BACK key-up pops the fragment back stack, or goes back when
     * it is empty.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                onBackPressed();
            }
            // Consumed, so no BACK key-up reaches the default handling.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
