package net.melvirix.android.explorrando.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.melvirix.android.explorrando.ui.HomeActivity;
import net.melvirix.android.explorrando.util.PrefUtils;

/**
 * Opens the app once the device has started, when "launch at boot" is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot broadcast acts, and only when the user turned the setting on.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && PrefUtils.isLaunchAtBootEnabled(context)) {
            // Same intent as the launcher's, so CheckService's later intent finds this task.
            Intent start = new Intent(context, HomeActivity.class);
            start.setAction(Intent.ACTION_MAIN);
            start.addCategory(Intent.CATEGORY_LAUNCHER);
            // Starting an activity from a receiver's context needs a new task.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
