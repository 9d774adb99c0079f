/*
 * Builds and shows an About dialog from the package's own metadata. The application label goes on
 * the first line, and the version name, formatted into a string resource, goes on the second.
 */
package net.melvirix.android.explorrando.util;

import static net.melvirix.android.explorrando.util.LogUtils.LOGE;
import static net.melvirix.android.explorrando.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import net.melvirix.android.explorrando.R;

public class HelpUtils {
    private static final String TAG = makeLogTag(HelpUtils.class);

    private HelpUtils() {
    }

    /** Shows the app's name and version. */
    public static void showAbout(Activity activity) {
        // Stays empty when the lookup below fails, so the dialog still shows, with an empty
        // version formatted into the string.
        String version = "";
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGE(TAG, "error occurred reading the version", e);
        }
        // The label comes from the application info, so it needs no separate string resource.
        CharSequence name = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about_title)
                .setMessage(name + "\n" + activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
