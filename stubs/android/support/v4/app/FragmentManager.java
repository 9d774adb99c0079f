// Stands in for android.support.v4.app.FragmentManager (Android support library v4): wraps the
// platform android.app.FragmentManager.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

    private final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    /**
     * Only support fragments are found, as with the support library.
     */
    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment fragment = mManager.findFragmentByTag(tag);
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }

    /**
     * Gives the platform transaction, not the support library's own type.
     */
    public FragmentTransaction beginTransaction() {
        return mManager.beginTransaction();
    }
}
