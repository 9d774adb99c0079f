/*
 * Robolectric tests that start MapActivity over one stored track and check the help tour drawn
 * over the map and the floating menu. startMap stores the track and builds the activity, and
 * title() reads the current step's heading out of the tour view. The first test walks the tour
 * step by step and checks that the location permission is asked only once the tour is over. The
 * second test marks the help as seen and grants the permission first, so the menu can be tried
 * with neither the tour nor the permission request in the way.
 */
package net.melvirix.android.explorrando.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.TestSupport;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.util.PrefUtils;
import net.melvirix.android.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map's help tour and its floating menu. */
@RunWith(RobolectricTestRunner.class)
public class MapHelpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The track is stored before the activity is built, so it is already there when setup runs;
     * the short idle then gives work posted during setup time to run.
     */
    private Activity startMap() {
        Track track = new Track();
        track.id = 1;
        track.name = "Lake walk";
        track.locale = "en";
        track.start = new LatLng(45.0, 5.0);
        DataUtils.setTrack(app, track);
        Activity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        TestSupport.idle(100);
        return activity;
    }

    /**
     * The heading is taken as the first child of the tour's first child, so this depends on the
     * ShowcaseView layout; if that layout changes, the casts fail.
     */
    private static String title(ShowcaseView tour) {
        return ((TextView) ((ViewGroup) tour.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void tourShowsThreeStepsThenAsksForLocation() {
        Activity activity = startMap();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tour is taken as the last view added to the content frame, so it must be the
        // top-most child there.
        ShowcaseView tour = (ShowcaseView) content.getChildAt(content.getChildCount() - 1);

        assertTrue(tour.isShown());
        assertEquals("The map", title(tour));
        // While the tour is showing, no permission request may have been made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The first step moves on with a touch anywhere; the second moves on only when its
        // highlighted button is tapped.
        HomeStartTest.touch(tour, 10, 10);
        assertEquals("My position", title(tour));
        HomeStartTest.tapOn(activity, R.id.fabMyLocation);
        assertTrue(tour.isShown());
        assertEquals("Menu", title(tour));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Tapping the menu button in the last step ends the tour without opening the menu, since
        // its dimmed background stays gone, and only then is fine location asked.
        HomeStartTest.tapOn(activity, R.id.tracks);
        assertFalse(tour.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.menuBackground).getVisibility());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void menuOpensOverDimmedBackgroundAndClosesOnIt() {
        // The help flag and the granted permission together keep both the tour and the permission
        // request from appearing.
        PrefUtils.setBoolean(app, "pref_map_help_shown", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = startMap();
        View background = activity.findViewById(R.id.menuBackground);

        activity.findViewById(R.id.tracks).performClick();
        assertEquals(View.VISIBLE, background.getVisibility());
        assertTrue(activity.findViewById(R.id.fab_about).isShown());

        // A tap on the dimmed background closes the menu and hides its items again.
        background.performClick();
        assertEquals(View.GONE, background.getVisibility());
        assertFalse(activity.findViewById(R.id.fab_about).isShown());
    }
}
