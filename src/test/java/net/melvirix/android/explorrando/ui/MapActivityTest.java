/*
 * Exercises MapActivity on a track built in each test. Points are placed a given number of metres
 * north of 45°N 5°E, the track is stored, the activity is started and the GoogleMap is taken from
 * the map fragment. GPS fixes go through the LocationManager shadow and headings through
 * orientation sensor events, each followed by a short idle so the activity can react. Assertions
 * read the map camera and polylines, the latest dialog, the warning pane and started activities.
 * They cover markers and route, custom tile layers and their limits, following the walker, the
 * compass, warnings, and which point triggers.
 */
package net.melvirix.android.explorrando.ui;

import static net.melvirix.android.explorrando.TestSupport.idle;
import static net.melvirix.android.explorrando.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Information;
import net.melvirix.android.explorrando.content.Layer;
import net.melvirix.android.explorrando.content.Point;
import net.melvirix.android.explorrando.content.Route;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.ui.fragments.CustomMapFragment;
import net.melvirix.android.explorrando.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The map: markers, route, custom tiles, following the walker, compass, warnings and points. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    private Application app;
    private LocationManager lm;
    private SensorManager sm;
    /**
     * Filled through point() before start() stores it; pointChoiceRules replaces it midway.
     */
    private Track track;
    /**
     * Kept so a test can pause and resume the activity around a returned result.
     */
    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The map's help marked as seen, so its tour does not cover the map.
        PrefUtils.setBoolean(app, "pref_map_help_shown", true);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor has to exist for heading() to find it as the default sensor.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        track = new Track();
        track.id = 1;
    }

    /** A point about `north` metres north of 45,5. */
    private Point point(long id, String type, double north) {
        Point p = new Point();
        p.id = id;
        p.name = "P" + id;
        p.launchType = type;
        // A reach of 30 m unless a test overrides it.
        p.launchDistance = 30;
        // One degree of latitude is taken as 111132 m, so north 1000 gives about 45.009; longitude
        // stays at 5.
        p.location = new LatLng(45 + north / 111132, 5);
        // Adds to the current track, so points have to be made before start().
        track.points.add(p);
        return p;
    }

    private void start() {
        DataUtils.setTrack(app, track);
        controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
        // 1.5 s of idle time lets the activity load the track and set up the map before the map is
        // fetched.
        idle(1500);
        // The callback sets map, and the short idle after it lets it run before the test uses map.
        fragment().getMapAsync(m -> map = m);
        idle(10);
    }

    private CustomMapFragment fragment() {
        return (CustomMapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
    }

    private void fix(double north) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45 + north / 111132);
        l.setLongitude(5);
        // 5 m accuracy and the current time make each fix precise and recent.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        idle(10);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go to the map fragment's view with equal down and event times.
        fragment().getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the map where the point is, as a user does. */
    private void tap(Point p) {
        // The point's screen position comes from the map's projection, so the tap lands on its
        // marker.
        android.graphics.Point s = map.getProjection().toScreenLocation(p.location);
        touch(MotionEvent.ACTION_DOWN, s.x, s.y);
        touch(MotionEvent.ACTION_UP, s.x, s.y);
        idle(10);
    }

    private String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the latest one is closed.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.title)).getText().toString() : null;
    }

    private Point startedPoint() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Fails unless the next started activity is PointActivity; the point comes back as the
        // "point" parcelable extra.
        assertEquals(PointActivity.class.getName(), i.getComponent().getClassName());
        return i.getParcelableExtra("point");
    }

    private void heading(float degrees, int accuracy) {
        // The first value is the azimuth in degrees; the other two stay 0.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] {degrees, 0, 0})
                .setAccuracy(accuracy).setTimestamp(SystemClock.uptimeMillis()).build());
    }

    private String warning() {
        TextView tv = activity.findViewById(R.id.tvWarning);
        // Null while the warning pane is hidden.
        return activity.findViewById(R.id.warningPane).getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    @Test
    public void mapShowsRouteAndMarkers() {
        Point p1 = point(1, "manual", 0);
        Point p2 = point(2, "manual", 1000);
        track.route = new Route();
        // The middle vertex is off the line between the points, so the polyline must keep all
        // three, in order.
        track.route.points.addAll(Arrays.asList(p1.location, new LatLng(45.005, 5.002), p2.location));
        start();
        assertEquals(1, map.getPolylines().size());
        assertEquals(track.route.points, map.getPolylines().get(0).getPoints());
        // Tapping a marker opens a dialog titled with that point's name.
        tap(p2);
        assertEquals("P2", dialogTitle());
        tap(p1);
        assertEquals("P1", dialogTitle());
    }

    @Test
    public void customLayerDrawsTilesFromDisk() throws Exception {
        point(1, "manual", 0);
        point(2, "manual", 1000);
        File dir = Files.createTempDirectory("tiles").toFile();
        // The tile under the camera (the points' centre) at zoom 14, in the zoom/x/y.png layout.
        int n = 1 << 14;
        double sin = Math.sin(Math.toRadians(45 + 500 / 111132.0));
        File tile = new File(dir, "14/" + (int) (185.0 / 360 * n) + "/"
                + (int) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n) + ".png");
        tile.getParentFile().mkdirs();
        // A blank 256 by 256 TYPE_INT_RGB image; only its file size is checked.
        ImageIO.write(new BufferedImage(256, 256, 1), "png", tile);
        track.layer = new Layer();
        track.layer.type = "custom";
        track.layer.archive = dir.getPath();
        start();
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        fragment().getView().draw(canvas);
        // Passes only if the drawing log names a bitmap of exactly the tile file's byte count,
        // which ties the drawn tile to that file.
        assertTrue(shadowOf(canvas).getDescription(),
                shadowOf(canvas).getDescription().contains("Bitmap for " + tile.length() + " bytes"));
    }

    @Test
    public void customLayerKeepsZoomAndBoundsLimits() {
        point(1, "manual", 0);
        track.layer = new Layer();
        track.layer.type = "custom";
        // The archive does not exist, so the limits must apply even with no tiles.
        track.layer.archive = "/nonexistent";
        track.layer.minZoom = 12;
        track.layer.maxZoom = 16;
        track.layer.southWestBound = new LatLng(44.9, 4.9);
        track.layer.northEastBound = new LatLng(45.1, 5.1);
        start();
        // Zoom 3 is raised to the minimum of 12, and zoom 19 is lowered to the maximum of 16.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45, 5), 3));
        assertEquals(12, map.getCameraPosition().zoom, 0);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45, 5), 19));
        assertEquals(16, map.getCameraPosition().zoom, 0);
        // A target outside the bounds is pulled inside: 46,6 goes to the north-east corner and
        // 44,4 to the south-west one, while 45.05,5.05 stays where it is.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(46, 6)));
        assertEquals(new LatLng(45.1, 5.1), map.getCameraPosition().target);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(44, 4)));
        assertEquals(new LatLng(44.9, 4.9), map.getCameraPosition().target);
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.05, 5.05)));
        assertEquals(new LatLng(45.05, 5.05), map.getCameraPosition().target);
    }

    @Test
    public void myLocationButtonFollowsTheWalkerUntilPanned() {
        // A manual point 3 km away, so it never triggers.
        point(1, "manual", 3000);
        start();
        fix(0);
        ImageView fab = activity.findViewById(R.id.fabMyLocation);
        // The button centres the camera on the fix at latitude 45 and shows the following icon.
        fab.performClick();
        assertEquals(45, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(R.drawable.ic_my_location, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // While following, a fix 100 m further north moves the camera with it.
        fix(100);
        assertEquals(45 + 100 / 111132.0, map.getCameraPosition().target.latitude, 1e-6);
        // A drag from 100,100 to 160,200 pans the map and ends the following, so the fix at 200 m
        // leaves the camera at the 100 m position and the icon goes back to searching.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 160, 200);
        touch(MotionEvent.ACTION_UP, 160, 200);
        fix(200);
        assertEquals(45 + 100 / 111132.0, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(R.drawable.ic_location_searching, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void compassResetsTheBearing() {
        point(1, "manual", 3000);
        start();
        fix(0);
        activity.findViewById(R.id.fabMyLocation).performClick();
        // While following the walker, a reliable heading of 90° turns the map's bearing to 90 and
        // rotates the compass view by -90.
        heading(90, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        idle(100);
        View compass = activity.findViewById(R.id.ivCompass);
        assertEquals(90, map.getCameraPosition().bearing, 0);
        assertEquals(-90, compass.getRotation(), 0);
        // Clicking the compass sets both back to 0.
        compass.performClick();
        idle(100);
        assertEquals(0, map.getCameraPosition().bearing, 0);
        assertEquals(0, compass.getRotation(), 0);
    }

    @Test
    public void warningsForGpsOffNoFixAndCompass() {
        point(1, "manual", 3000);
        // GPS is switched off before start.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals(app.getString(R.string.warning_gps), warning());
        // Tapping the warning opens the location settings.
        activity.findViewById(R.id.tvWarning).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Once GPS is on, the warning asks for a fix, and a fix then changes it to the compass
        // warning.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle(10);
        assertEquals(app.getString(R.string.warning_gps_fix), warning());
        fix(0);
        assertEquals(app.getString(R.string.warning_compass_fix), warning());
        // A reliable compass hides the warning once it has stayed reliable for a second.
        waitUntil("compass warning gone", () -> {
            // The heading is sent again on each poll, so reliable readings keep arriving until the
            // warning goes.
            heading(0, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            return warning() == null;
        });
    }

    @Test
    public void automaticPointInReachOpensIt() {
        point(1, "automatic", 0);
        start();
        // 20 m south is within the 30 m reach, so the automatic point opens PointActivity
        // directly.
        fix(-20);
        assertEquals(1, startedPoint().id);
        // the walker closes the point: the map shows no dialog for it
        controller.pause();
        // A cancelled result is delivered between pause and resume, as when coming back from the
        // point screen.
        shadowOf(activity).receiveResult(new Intent(activity, PointActivity.class), Activity.RESULT_CANCELED, null);
        controller.resume();
        idle(10);
        assertNull(dialogTitle());
    }

    @Test
    public void semiAutomaticPointInReachShowsDialogWithSoundAndVibration() {
        point(1, "semi-automatic", 0);
        start();
        // The point sound is marked as loaded before the fix, so its playback can be recorded.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSoundPlayer"), "mPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.point_sound, true);
        // 20 m north, within reach: a semi-automatic point asks through a dialog, with sound and
        // the {0, 100} vibration, and starts nothing.
        fix(20);
        assertEquals("P1", dialogTitle());
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.point_sound));
        assertArrayEquals(new long[] {0, 100}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapOnMarkerThenConfirmOpensThePoint() {
        Point p = point(1, "manual", 0);
        p.information = new Information();
        p.information.text = "About P1";
        start();
        tap(p);
        assertEquals("P1", dialogTitle());
        // Confirming starts PointActivity with the point as an extra; that screen, built from the
        // same intent, shows the name as its title.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, ((Point) intent.getParcelableExtra("point")).id);
        PointActivity shown = Robolectric.buildActivity(PointActivity.class, intent).setup().get();
        idle(100);
        assertEquals("P1", ((TextView) shown.findViewById(android.R.id.title)).getText().toString());
    }

    /** Of the points in reach, an automatic one keeps its place against a nearer semi-automatic one;
     * among the others the nearest wins; manual, disabled and out-of-reach points never trigger. */
    @Test
    public void pointChoiceRules() {
        // Both points reach 50 m: the automatic one at 40 m is opened in preference to the
        // semi-automatic one at 10 m, and no dialog is shown.
        point(1, "automatic", 40).launchDistance = 50;
        point(2, "semi-automatic", 10).launchDistance = 50;
        start();
        fix(0);
        assertEquals(1, startedPoint().id);
        assertNull(dialogTitle());

        // A fresh track: P3 at 20 m and P4 at 5 m are in reach, P5 is manual, P6 is disabled and
        // P7 at 40 m lies beyond its 30 m reach, so the nearest, P4, is offered by dialog and
        // nothing is opened.
        track = new Track();
        point(3, "semi-automatic", 20);
        point(4, "semi-automatic", 5);
        point(5, "manual", 0);
        point(6, "automatic", 0).enabled = false;
        point(7, "automatic", 40);
        start();
        fix(0);
        assertEquals("P4", dialogTitle());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
