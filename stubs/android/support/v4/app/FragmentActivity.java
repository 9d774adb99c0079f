// Stands in for android.support.v4.app.FragmentActivity (Android support library v4): a platform
// Activity whose support FragmentManager hands on to the platform one.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call, unlike the support library's single manager.
        return new FragmentManager(getFragmentManager());
    }
}
