package net.melvirix.android.explorrando.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.TestSupport;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.ui.HomeActivity;
import net.melvirix.android.explorrando.ui.MapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A downloaded track's summary, its drive button, and the warnings' start. */
@RunWith(RobolectricTestRunner.class)
public class TrackSummaryFragmentTest {

    @Test
    public void summaryLeadsThroughTheWarningsToTheMap() {
        Context app = RuntimeEnvironment.getApplication();
        Track t = TracksFragmentTest.track(4, "en", true, 1);
        t.distance = 1500;
        t.description = "Along the river";
        t.start = new LatLng(45.5, 6.25);
        t.categories.add("pedestrian");
        t.categories.add("car");
        List<Track> tracks = new ArrayList<>();
        tracks.add(t);
        DataUtils.updateDataVersion(app);
        DataUtils.setTracks(app, tracks);
        DataUtils.setDataUrl(app, "http://127.0.0.1:9/tracks.json");
        DataUtils.markSyncAttemptedNow(app);
        // a map app is installed
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle(100);

        ListView lv = ((TracksFragment) activity.getFragmentManager().findFragmentById(R.id.main_content)).getListView();
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        lv.getChildAt(0).performClick();
        TestSupport.waitUntil("the summary", () -> activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof TrackSummaryFragment);
        View v = activity.getFragmentManager().findFragmentById(R.id.main_content).getView();
        assertEquals("Walk4", ((TextView) v.findViewById(android.R.id.title)).getText().toString());
        TextView distance = v.findViewById(R.id.tv_distance);
        assertEquals(app.getString(R.string.track_distance, 1500f), distance.getText().toString());
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals(2, ((ViewGroup) v.findViewById(R.id.categories)).getChildCount());
        assertEquals("Along the river", ((TextView) v.findViewById(R.id.tv_description)).getText().toString());

        v.findViewById(R.id.btn_drive).performClick();
        Intent drive = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, drive.getAction());
        assertEquals("geo:0,0?q=45.500000,6.250000(walk4)", drive.getData().toString());

        v.findViewById(R.id.start).performClick();
        TestSupport.waitUntil("the warnings", () -> activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof WarningFragment);
        activity.getFragmentManager().findFragmentById(R.id.main_content).getView().findViewById(R.id.start).performClick();
        assertEquals(4, DataUtils.getTrack(activity).id);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
