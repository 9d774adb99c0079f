/*
 * On Android 5.0 and later, sets the activity's entry in the recent-tasks screen to the app's
 * label, a fixed icon and the theme's primary color; earlier versions are left untouched.
 */
package net.melvirix.android.explorrando.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import net.melvirix.android.explorrando.R;

public class RecentTasksStyler {
    /**
     * Decoded once and reused for every activity, so later calls skip bitmap decoding.
     */
    private static Bitmap sIcon = null;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void styleRecentTasksEntry(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Resources resources = activity.getResources();
            String label = resources.getString(activity.getApplicationInfo().labelRes);
            int colorPrimary = resources.getColor(R.color.theme_primary);
            if(sIcon == null) {
                sIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_full_halo_2014);
            }

            activity.setTaskDescription(new ActivityManager.TaskDescription(label, sIcon,
                    colorPrimary));
        }
    }

}
