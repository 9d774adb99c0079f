/*
 * Checks the kiosk behaviour. CheckService is started by hand while the test swaps the process
 * list the ActivityManager reports and moves time forward, to see whether HomeActivity is
 * relaunched. A boot broadcast is sent with the launch-at-boot preference off and then on, and
 * HomeActivity is built before and after setting the limit-actions preference. Each check reads
 * the next queued start from the application shadow.
 */
package net.melvirix.android.explorrando.service;

import static net.melvirix.android.explorrando.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.melvirix.android.explorrando.ui.HomeActivity;
import net.melvirix.android.explorrando.util.PrefUtils;

/** The kiosk service that brings the app back, and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void appProcess(int importance) {
        // Replaces the whole reported process list with one entry named after this package, pid 1,
        // at the given importance.
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 1, new String[0]);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null when nothing was started; each call consumes one queued start.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void checkServiceBringsTheAppBack() {
        // The controller is kept so the service can be destroyed later.
        ServiceController<CheckService> service = Robolectric.buildService(CheckService.class).create().startCommand(0, 1);
        appProcess(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // While the app stays in the foreground, 4.1 s pass with no relaunch.
        idle(4100);
        assertNull(nextStarted());

        appProcess(RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        // Once the app is in the background, HomeActivity is started within 2 s.
        idle(2000);
        assertEquals(HomeActivity.class.getName(), nextStarted());

        // The app is still in the background, yet after destroy 6 s bring no start.
        service.destroy();
        idle(6000);
        assertNull(nextStarted());
    }

    private String bootOpens() {
        // setPackage limits delivery to this app's receivers; the short idle lets the broadcast be
        // handled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(10);
        return nextStarted();
    }

    @Test
    public void bootOpensTheAppOnlyWhenTheSettingIsOn() {
        assertNull(bootOpens());
        PrefUtils.setBoolean(app, "pref_launch_at_boot", true);
        assertEquals(HomeActivity.class.getName(), bootOpens());
    }

    @Test
    public void homeStartsCheckServiceOnlyWhileActionsAreLimited() {
        // With default preferences, no service is started.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        PrefUtils.setBoolean(app, "pref_limit_user_actions", true);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
