// Stands in for android.support.v4.app.ActivityCompat (Android support library v4): hands on to
// the platform's runtime permission calls.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * Calls API 23 platform methods directly; the support library also serves older Android versions.
 */
public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
