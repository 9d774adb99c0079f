/*
 * Launches HomeActivity through the app's launcher intent, after preparing stored tracks and
 * preferences, and checks what the first screen shows. Tracks stored with a data version lead to
 * the track list. Tracks stored without one are cleared, and the scanner appears. The other tests
 * open the menu behind R.id.btn_locale and the About dialog from it, and step through the two-step
 * help tour. The tour is a ShowcaseView on the content view, driven by touches sent through the
 * window.
 */
package net.melvirix.android.explorrando.ui;

import static net.melvirix.android.explorrando.TestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.TestSupport;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.service.CheckService;
import net.melvirix.android.explorrando.ui.fragments.QRCodeFragment;
import net.melvirix.android.explorrando.util.PrefUtils;
import net.melvirix.android.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start through the launcher, and the track list's menu, About dialog and help tour. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Storage is granted in every test, while the camera never is.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Stores one English track as a former start would have, with no sync due. */
    private void storeTrack() {
        Track track = new Track();
        track.id = 1;
        track.name = "Lake walk";
        track.locale = "en";
        // The data version is written before the tracks;
        // startDropsOldDataKeepsSettingsAndShowsScannerWithoutDataUrl stores tracks without it and
        // finds them cleared at start.
        DataUtils.updateDataVersion(app);
        DataUtils.setTracks(app, Collections.singletonList(track));
        DataUtils.markSyncAttemptedNow(app);
    }

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must name HomeActivity, so the test starts the app the way the
        // launcher would.
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // 100 ms of idle time lets posted work, such as the tour, appear before the checks.
        TestSupport.idle(100);
        return activity;
    }


    private static ShowcaseView showcase(Activity activity) {
        // Looks only at direct children of the content view and returns the first ShowcaseView, or
        // null if none was added.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) {
                return (ShowcaseView) content.getChildAt(i);
            }
        }
        return null;
    }

    static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, and the up comes 50 ms later at the same spot, so the
        // pair reads as a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the middle of a view through the window, as a finger does. */
    static void tapOn(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A zero width means the view was not laid out, and its centre would be a wrong target.
        assertTrue(view.getWidth() > 0);
        // Screen coordinates are handed to the decor view, which only works while the window
        // starts at the screen origin.
        touch(activity.getWindow().getDecorView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        TestSupport.idle(100);
    }

    @Test
    public void startShowsStoredTracks() {
        storeTrack();
        // Marking the tour as seen keeps it from covering the list.
        PrefUtils.setBoolean(app, "pref_track_list_help_shown", true);

        Activity activity = launch();

        assertTrue(shows(activity.getWindow().getDecorView(), "Lake walk"));
        assertNull(showcase(activity));
        // The limit-actions preference is off, so CheckService is not started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startDropsOldDataKeepsSettingsAndShowsScannerWithoutDataUrl() {
        // Set before launch, this preference must survive the reset of old data.
        PrefUtils.setBoolean(app, "pref_limit_user_actions", true);
        Track track = new Track();
        track.locale = "en";
        // Tracks stored without updating the data version count as old data.
        DataUtils.setTracks(app, Collections.singletonList(track));

        Activity activity = launch();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof QRCodeFragment);
        assertNull(DataUtils.getTracks(app));
        assertFalse(DataUtils.needReset(app));
        assertEquals(CheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void menuOpensOverDimmedBackgroundAndClosesOnIt() {
        storeTrack();
        PrefUtils.setBoolean(app, "pref_track_list_help_shown", true);
        Activity activity = launch();
        View background = activity.findViewById(R.id.menu_bg);

        // The locale button opens the menu over the dimmed background.
        activity.findViewById(R.id.btn_locale).performClick();
        assertEquals(View.VISIBLE, background.getVisibility());
        assertTrue(activity.findViewById(R.id.btn_about).isShown());

        // Clicking the background closes the menu and leaves the locale button visible.
        background.performClick();
        assertEquals(View.GONE, background.getVisibility());
        assertFalse(activity.findViewById(R.id.btn_about).isShown());
        assertTrue(activity.findViewById(R.id.btn_locale).isShown());
    }

    @Test
    public void aboutFromMenuShowsNameAndVersion() {
        storeTrack();
        PrefUtils.setBoolean(app, "pref_track_list_help_shown", true);
        Activity activity = launch();

        activity.findViewById(R.id.btn_locale).performClick();
        activity.findViewById(R.id.btn_about).performClick();
        TestSupport.idle(100);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message must carry both the app name and the version string.
        assertTrue(message, message.contains("Explorrando") && message.contains("1.0"));
        // The menu is already closed once About is showing.
        assertEquals(View.GONE, activity.findViewById(R.id.menu_bg).getVisibility());
    }

    @Test
    public void helpTourShowsListThenLocaleButtonAndShowsAgainAfterReset() {
        storeTrack();
        // Without the shown flag, the tour starts on launch.
        Activity activity = launch();

        ShowcaseView tour = showcase(activity);
        assertNotNull(tour);
        assertTrue(tour.isShown() && shows(tour, "Choose a walk"));
        // The flag is saved as soon as the tour appears, not when it ends.
        assertTrue(PrefUtils.getBoolean(app, "pref_track_list_help_shown", false));

        // A touch anywhere on the tour moves it to its second step, about the locale button.
        touch(tour, 10, 10);
        assertTrue(tour.isShown() && shows(tour, activity.getString(R.string.check_locale_help_text)));

        // Tapping the real button through the window ends the tour, and the menu stays closed.
        tapOn(activity, R.id.btn_locale);
        assertFalse(tour.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.menu_bg).getVisibility());

        // resetHelps clears the flag, so a new launch shows the tour from its first step.
        PrefUtils.resetHelps(app);
        Activity again = launch();
        assertTrue(showcase(again).isShown() && shows(showcase(again), "Choose a walk"));
    }
}
