/*
 * Robolectric tests of SettingsActivity: the pattern lock shown when user actions are limited, the
 * launch-at-boot and limit-actions switches, and the two rows that erase data. Storage and camera
 * permissions are granted before each test. Helpers draw a pattern on the lock's 3×3 grid and
 * count the paths it paints. For the erasing rows, HomeActivity is started with one stored track
 * and the settings are built from the intent it started for a result, so the result code can be
 * passed back to it with receiveResult. The rows are used by position: 0 launch at boot, 1 limit
 * user actions, 2 erase the track, 3 download the data again.
 */
package net.melvirix.android.explorrando.ui;

import static net.melvirix.android.explorrando.TestSupport.idle;
import static net.melvirix.android.explorrando.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.service.CheckService;
import net.melvirix.android.explorrando.ui.fragments.LockFragment;
import net.melvirix.android.explorrando.ui.fragments.QRCodeFragment;
import net.melvirix.android.explorrando.ui.fragments.SettingsFragment;
import net.melvirix.android.explorrando.ui.fragments.TracksFragment;
import net.melvirix.android.explorrando.util.PrefUtils;

/** The settings screen: the pattern lock, the two switches and the two erasing rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Cells are {row, column}, and each point is the centre of its cell; for example {2, 0} on a
     * 300×300 view gives (50, 250). Events are 50 ms apart: the first is a down and the rest are
     * moves, with an up 10 ms after the last at the same point.
     */
    private static void draw(View view, int[][] cells) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = view.getWidth() * (cells[i][1] + 0.5f) / 3, y = view.getHeight() * (cells[i][0] + 0.5f) / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /**
     * Draws the view into an offscreen canvas and counts the paths painted, which is 1 while a
     * wrong pattern is displayed and 0 once it is cleared.
     */
    private static int pathsDrawn(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount();
    }

    /**
     * getChildAt counts visible rows, which match list positions only while all rows are on
     * screen.
     */
    private static TextView row(ListView list, int position, int id) {
        return (TextView) list.getChildAt(position).findViewById(id);
    }

    /**
     * The flag is set before the activity is built, so it opens on the LockFragment.
     */
    private SettingsActivity lockedSettings() {
        PrefUtils.setBoolean(app, "pref_limit_user_actions", true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof LockFragment);
        return activity;
    }

    @Test
    public void drawingTheLockPatternOpensTheSettings() {
        SettingsActivity activity = lockedSettings();
        // The seven cells drawn here form the pattern that the lock accepts.
        draw(activity.findViewById(R.id.lockPatternView), new int[][] {{2, 0}, {1, 0}, {0, 0}, {1, 1}, {2, 2}, {1, 2}, {0, 2}});
        waitUntil("the settings", () -> activity.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SettingsFragment);
    }

    @Test
    public void anotherPatternShowsTheErrorAndClearsAfterTwoSeconds() {
        SettingsActivity activity = lockedSettings();
        View pattern = activity.findViewById(R.id.lockPatternView);
        TextView message = activity.findViewById(R.id.tvMessage);
        // A four-cell pattern that the lock rejects.
        draw(pattern, new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 2}});
        waitUntil("the error", () -> message.getText().toString().equals(activity.getString(R.string.explorrando_lock_error)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, pathsDrawn(pattern));
        // Just over two seconds later, the drawn pattern is cleared and the lock stays in place.
        idle(2100);
        assertEquals(0, pathsDrawn(pattern));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof LockFragment);
    }

    @Test
    public void launchAtBootAndLimitUserActionsSwitch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        ShadowApplication shadowApp = shadowOf(app);

        // performItemClick takes the row view, its position and its id; a click toggles the row's
        // switch.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(PrefUtils.isLaunchAtBootEnabled(app));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(android.R.id.checkbox)).isChecked());
        assertEquals(activity.getString(R.string.pref_launch_at_boot_yes), row(list, 0, android.R.id.summary).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(PrefUtils.areUserActionsLimited(app));
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(android.R.id.checkbox)).isChecked());
        assertEquals(activity.getString(R.string.pref_limit_user_actions_yes), row(list, 1, android.R.id.summary).getText().toString());
        // Turning the limit on starts CheckService, and turning it off stops it.
        assertEquals(CheckService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(PrefUtils.areUserActionsLimited(app));
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(android.R.id.checkbox)).isChecked());
        assertEquals(activity.getString(R.string.pref_limit_user_actions_no), row(list, 1, android.R.id.summary).getText().toString());
        assertEquals(CheckService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        activity.findViewById(R.id.action_bar_close).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Starts the list with one track, opens the settings through its menu and returns them. */
    private SettingsActivity settingsFromList(HomeActivity home) {
        waitUntil("the track list", () -> home.findViewById(R.id.btn_settings) != null);
        home.findViewById(R.id.btn_settings).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Stores a data version, a data URL, one listed and chosen track and a sync attempt marked
     * now, and marks the list's help as seen so that no tour covers the list.
     */
    private HomeActivity homeWithTrack() {
        Track track = new Track();
        track.id = 1;
        track.name = "Walk";
        track.locale = "en";
        DataUtils.updateDataVersion(app);
        DataUtils.setDataUrl(app, "http://127.0.0.1:9/data");
        DataUtils.setTracks(app, Collections.singletonList(track));
        DataUtils.setTrack(app, track);
        DataUtils.markSyncAttemptedNow(app);
        PrefUtils.setBoolean(app, "pref_track_list_help_shown", true);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void eraseTrackDataClosesTheList() {
        HomeActivity home = homeWithTrack();
        SettingsActivity settings = settingsFromList(home);
        ListView list = settings.findViewById(android.R.id.list);
        // Erasing the track clears the chosen track and finishes with result code 2; the home
        // finishes when it receives that code.
        list.performItemClick(list.getChildAt(2), 2, 2);

        assertNull(DataUtils.getTrack(app));
        assertTrue(settings.isFinishing());
        assertEquals(2, shadowOf(settings).getResultCode());
        shadowOf(home).receiveResult(settings.getIntent(), 2, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void downloadDataAgainWipesTheListAndShowsTheScanner() {
        HomeActivity home = homeWithTrack();
        TracksFragment tracks = (TracksFragment) home.getFragmentManager().findFragmentById(R.id.main_content);
        waitUntil("one track listed", () -> tracks.getListAdapter() != null && tracks.getListAdapter().getCount() == 1);
        SettingsActivity settings = settingsFromList(home);
        ListView list = settings.findViewById(android.R.id.list);
        // Downloading again first asks for confirmation; confirming wipes the URL, the tracks and
        // the chosen track and finishes with code 3, after which the home empties its list and
        // shows the QR scanner.
        list.performItemClick(list.getChildAt(3), 3, 3);

        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short idle lets the work posted by the confirmation run.
        idle(10);
        assertNull(DataUtils.getDataUrl(app));
        assertNull(DataUtils.getTracks(app));
        assertNull(DataUtils.getTrack(app));
        assertTrue(settings.isFinishing());
        assertEquals(3, shadowOf(settings).getResultCode());

        shadowOf(home).receiveResult(settings.getIntent(), 3, null);
        assertEquals(0, tracks.getListAdapter().getCount());
        waitUntil("the QR scanner", () -> home.getFragmentManager().findFragmentById(R.id.main_content) instanceof QRCodeFragment);
    }
}
