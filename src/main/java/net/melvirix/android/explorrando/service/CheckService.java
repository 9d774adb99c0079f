/*
 * Keeps the app in front while the service runs. A main-thread Handler reposts one Runnable every
 * CHECK_INTERVAL milliseconds. Each run asks the ActivityManager whether a process named after the
 * app's package is at foreground importance, and starts HomeActivity when none is. The loop starts
 * in onCreate and stops only when onDestroy removes the pending Runnable.
 */
package net.melvirix.android.explorrando.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

import net.melvirix.android.explorrando.ui.HomeActivity;

import static net.melvirix.android.explorrando.util.LogUtils.LOGD;
import static net.melvirix.android.explorrando.util.LogUtils.makeLogTag;

/**
 * Runs while user actions are limited: every few seconds it checks that the app is in the
 * foreground and, when it is not, brings it back.
 */
public class CheckService extends Service {

    public static final String TAG = makeLogTag(CheckService.class);

    /**
     * Milliseconds between checks: with 2000, the app comes back roughly two seconds after it
     * leaves the foreground.
     */
    private static final long CHECK_INTERVAL = 2000;

    /**
     * Bound to the main looper, so each check and its startActivity call run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            if (!isInForeground()) {
                LOGD(TAG, "app left the foreground, bringing it back");
                // The launcher's own intent brings the app's task back as it was left.
                Intent intent = new Intent(CheckService.this, HomeActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // Reposts itself whether or not the app was brought back, so the checks repeat until
            // onDestroy removes them.
            mHandler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler.postDelayed(mCheck, CHECK_INTERVAL);
    }

    private boolean isInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Null when no process runs.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process whose name equals the package name counts, and a lower importance
                // such as visible counts as not in front.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        // Without this, the queued run would keep the loop alive and reopen the app after the
        // service is gone.
        mHandler.removeCallbacks(mCheck);
        super.onDestroy();
    }
}
