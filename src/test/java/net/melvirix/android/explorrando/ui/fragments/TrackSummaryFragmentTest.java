/*
 * Robolectric tests that drive HomeActivity from its track list into the summary of one downloaded
 * track, then through the warning screen to the map. summary() stores a one-track list in
 * DataUtils with a fresh sync stamp and builds a new activity into the shared activity field. It
 * then lays the list out and clicks its only row. shown() polls the main_content container until a
 * fragment of the wanted class sits there. startTheWalk() presses the two start buttons in turn
 * and returns the intent the activity launched. The tests check the summary's texts, the drive
 * intent, both back buttons and what the activity does with two result codes for the map intent.
 */
package net.melvirix.android.explorrando.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.TestSupport;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.service.CheckService;
import net.melvirix.android.explorrando.ui.HomeActivity;
import net.melvirix.android.explorrando.ui.MapActivity;
import net.melvirix.android.explorrando.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A downloaded track's summary, its drive button, the warnings' start and the map's results. */
@RunWith(RobolectricTestRunner.class)
public class TrackSummaryFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each call of summary() replaces this with a newly built activity, so shown() and
     * startTheWalk() always act on the most recent one.
     */
    private Activity activity;

    /** Stores the track as downloaded, starts the list and opens the track's summary. */
    private View summary(Track t) {
        List<Track> tracks = new ArrayList<>();
        tracks.add(t);
        DataUtils.updateDataVersion(app);
        DataUtils.setTracks(app, tracks);
        DataUtils.setDataUrl(app, "http://127.0.0.1:9/tracks.json");
        // A sync attempt stamped now keeps the list from syncing on its own, since
        // TracksFragmentTest shows that a stamp under a minute old skips it. The local data URL,
        // which no test server backs, is therefore not fetched.
        DataUtils.markSyncAttemptedNow(app);
        // Granted before the activity is built;
        // TracksFragmentTest.storageRefusedForGoodIsNotAskedAgain shows that without the grant the
        // activity first launches a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle(100);

        ListView lv = ((TracksFragment) activity.getFragmentManager().findFragmentById(R.id.main_content)).getListView();
        // A ListView creates row views only during layout, so without measure and layout
        // getChildAt(0) would be null.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        // Row 0 is the single stored track, so this click opens its summary.
        lv.getChildAt(0).performClick();
        return shown(TrackSummaryFragment.class);
    }

    /** Waits until the screen container holds a fragment of the class; returns its view. */
    private View shown(Class<?> fragment) {
        // isInstance is false for a null fragment, so an empty container keeps the wait going.
        TestSupport.waitUntil(fragment.getSimpleName(), () -> fragment.isInstance(activity.getFragmentManager().findFragmentById(R.id.main_content)));
        return activity.getFragmentManager().findFragmentById(R.id.main_content).getView();
    }

    /** From the summary through the warnings' start; returns the intent that opens the map. */
    private Intent startTheWalk(View summary) {
        summary.findViewById(R.id.start).performClick();
        // The warning screen has its own start button under the same id, so it is looked up in
        // that fragment's view rather than in the summary.
        shown(WarningFragment.class).findViewById(R.id.start).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call only
        // sees activities started after this one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void summaryLeadsThroughTheWarningsToTheMap() {
        Track t = TracksFragmentTest.track(4, "en", true, 1);
        t.distance = 1500;
        t.description = "Along the river";
        t.start = new LatLng(45.5, 6.25);
        t.categories.add("pedestrian");
        t.categories.add("car");
        // a map app is installed
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        View v = summary(t);
        // The stored name is "walk4" and the title shows it as "Walk4", with a capital first
        // letter.
        assertEquals("Walk4", ((TextView) v.findViewById(android.R.id.title)).getText().toString());
        TextView distance = v.findViewById(R.id.tv_distance);
        // The float 1500f is passed because the expected text is formatted from the string
        // resource the same way the fragment would format it.
        assertEquals(app.getString(R.string.track_distance, 1500f), distance.getText().toString());
        assertEquals(View.VISIBLE, distance.getVisibility());
        // Two categories were added to the track, so two child views are expected.
        assertEquals(2, ((ViewGroup) v.findViewById(R.id.categories)).getChildCount());
        assertEquals("Along the river", ((TextView) v.findViewById(R.id.tv_description)).getText().toString());

        v.findViewById(R.id.btn_drive).performClick();
        Intent drive = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, drive.getAction());
        // Both coordinates are printed with six decimals: 45.5 gives 45.500000 and 6.25 gives
        // 6.250000. The label uses the lower-case stored name, unlike the title.
        assertEquals("geo:0,0?q=45.500000,6.250000(walk4)", drive.getData().toString());

        // back from the warnings shows the summary again
        v.findViewById(R.id.start).performClick();
        shown(WarningFragment.class).findViewById(R.id.back).performClick();
        // The summary shown after the back press has a new view, so the walk starts from that view
        // and not from v.
        Intent map = startTheWalk(shown(TrackSummaryFragment.class));
        assertFalse(activity.isFinishing());
        // Starting the walk leaves track 4 set as the current track in DataUtils.
        assertEquals(4, DataUtils.getTrack(activity).id);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The drive intent was already taken off the queue, so the map intent is the only other
        // activity started.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // the summary's back shows the list again
        summary(t).findViewById(R.id.back).performClick();
        shown(TracksFragment.class);
    }

    @Test
    public void theMapSettingsResultsReachTheList() throws Exception {
        // "download data again": the stored list and the files go, the QR scanner shows
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent map = startTheWalk(summary(TracksFragmentTest.track(4, "en", true, 1)));
        // A file in track 4's data folder shows that result code 3 removes downloaded files as
        // well as the stored list.
        File picture = new File(FileUtils.buildExternalDirectoryPath("data", "4", "pic.jpg"));
        picture.getParentFile().mkdirs();
        assertTrue(picture.createNewFile());
        // Result code 3 is delivered for the map intent with no data intent.
        shadowOf(activity).receiveResult(map, 3, null);
        assertNull(DataUtils.getTracks(app));
        assertFalse(picture.exists());
        shown(QRCodeFragment.class);

        // "erase track data": the list closes and its service stops
        map = startTheWalk(summary(TracksFragmentTest.track(4, "en", true, 1)));
        shadowOf(activity).receiveResult(map, 2, null);
        assertTrue(activity.isFinishing());
        // Stopping the list's service is checked through the next stopped service recorded by the
        // application shadow.
        assertEquals(CheckService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
