/*
 * Robolectric tests of PointActivity for a point that carries information (text, pictures, a sound
 * or a video) or a photosphere with zones, all read from PNG and WAV files written to a temporary
 * folder. open() sends the point through a parcelled intent and builds the activity, replacing the
 * controller and activity fields that the helpers text, icon, shown and sphereView read. Media
 * lengths come from the duration field through the ShadowMediaPlayer provider set before each
 * test, so a test that needs another length sets the field before it opens the point. Taps and
 * drags are built as raw MotionEvents. The sphere's GL renderer is driven by hand through
 * drawFrame with a proxy GL10, because no real GL thread runs.
 */
package net.melvirix.android.explorrando.ui;

import static net.melvirix.android.explorrando.TestSupport.idle;
import static net.melvirix.android.explorrando.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.Information;
import net.melvirix.android.explorrando.content.Photosphere;
import net.melvirix.android.explorrando.content.PhotosphereZone;
import net.melvirix.android.explorrando.content.Picture;
import net.melvirix.android.explorrando.content.Point;
import net.melvirix.android.explorrando.photosphere.PhotosphereRenderer;
import net.melvirix.android.explorrando.photosphere.SensorsFactory;
import net.melvirix.android.explorrando.ui.fragments.PhotosphereFragment;

/** A point's content as PointActivity shows it, from files on disk as after a download. */
@RunWith(RobolectricTestRunner.class)
public class PointActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Kept so that tests can pause, resume, stop and destroy the activity and see what is
     * released.
     */
    private ActivityController<PointActivity> controller;
    private Activity a;
    /**
     * Length in milliseconds given to every prepared media file; 4000 unless a test changes it
     * before open.
     */
    private int duration = 4000;

    /** The media framework: every file prepares at once with the duration set by the test. */
    @Before
    public void media() {
        // The lambda reads the duration field each time a file is prepared, not when it is
        // registered, so a change made later in a test still applies to players created after it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /**
     * Writes a blank bitmap 10 pixels high; only the width varies, and tests tell pictures apart
     * by the width decoded back, for example 20 against 30.
     */
    private String png(String name, int width) throws Exception {
        File f = new File(dir.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** One second of 8 kHz 8-bit silence. */
    private String wav(String name) throws Exception {
        // The buffer holds a 44-byte header and 8000 data bytes: mono, 8000 samples a second at
        // one byte each gives 8000 bytes, or one second. The RIFF size 36 + 8000 is the file
        // length minus 8, and the byte rate 8000 with block align 1 follows from the same format.
        // The data bytes are left as allocate set them.
        ByteBuffer b = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(8000);
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }

    /**
     * In these tests, order sets a picture's place among the pages and time the second at which a
     * synced sound shows it; -1 is passed where no time is used.
     */
    private Picture picture(String file, int order, int time, String caption) {
        Picture p = new Picture();
        p.file = file;
        p.order = order;
        p.time = time;
        p.caption = caption;
        return p;
    }

    /**
     * Pictures are added in argument order, so tests can pass them out of order and check the
     * screen's sorting; "Mill" is the title the tests expect.
     */
    private Point info(String text, Picture... pictures) {
        Point point = new Point();
        point.name = "Mill";
        point.information = new Information();
        point.information.text = text;
        for (Picture p : pictures) {
            point.information.pictures.add(p);
        }
        return point;
    }

    /**
     * A 200-pixel picture, a one-second sound and the test mode, whose text in tvTest reports what
     * each tap hit.
     */
    private Point sphere(PhotosphereZone... zones) throws Exception {
        Point point = new Point();
        point.photosphere = new Photosphere();
        point.photosphere.picture = png("sphere.png", 200);
        point.photosphere.sound = wav("wind.wav");
        point.photosphere.testMode = true;
        for (PhotosphereZone z : zones) {
            point.photosphere.zones.add(z);
        }
        return point;
    }

    /** Starts PointActivity as the map does, the intent crossing a parcel as between processes. */
    private void open(Point point) {
        // Writing the intent to a parcel and reading it back checks that the Point and everything
        // inside it survive the Parcelable round trip. The data position must go back to 0 before
        // reading, and the parcel is recycled only after the new intent has been created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointActivity.class).putExtra("point", point);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        controller = Robolectric.buildActivity(PointActivity.class, intent).setup();
        a = controller.get();
        idle(100);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Gives the resource id that the shown drawable was created from, so tests can compare it
        // with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The screen draws a frame (which makes Ion decode the pictures shown); returns a page's picture width. */
    private int pictureWidth(ViewGroup pages, int page) {
        // Drawing the whole window into an offscreen bitmap makes the pictures decode; waitUntil
        // then polls until the page's drawable has a width.
        View screen = a.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        ImageView picture = pages.getChildAt(page).findViewById(R.id.picture);
        waitUntil("picture " + page, () -> picture.getDrawable().getIntrinsicWidth() > 0);
        return picture.getDrawable().getIntrinsicWidth();
    }

    private static void touch(View v, int action, float x, float y, long down, long at) {
        // MotionEvent.obtain takes the down time, the event time, the action, x, y and meta state;
        // at is an offset from down.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, y, 0));
    }

    /**
     * One down, ten moves each a tenth of the way and 30 ms apart, then an up at 330 ms; for
     * example 100 to 300 moves through 120, 140 and on to 300. The one-second idle lets any scroll
     * settle.
     */
    private static void drag(View v, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, fromX, y, t, 0);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, t, 30 * i);
        }
        touch(v, MotionEvent.ACTION_UP, toX, y, t, 330);
        idle(1000);
    }

    @Test
    public void picturesShowTextAndPagesInOrderWithTitles() throws Exception {
        // Pictures are given as order 2 then order 1; the pages come out sorted, so the 20-pixel
        // picture is first.
        open(info("The old mill.", picture(png("b.png", 30), 2, -1, "Wheel"), picture(png("a.png", 20), 1, -1, null)));
        assertEquals("Mill", text(android.R.id.title));
        assertEquals("The old mill.", text(R.id.tv_information_text));
        ViewGroup pages = a.findViewById(R.id.vf_information_pictures);
        assertEquals(20, pictureWidth(pages, 0));
        assertEquals(30, pictureWidth(pages, 1));
        // A picture without a caption is shown as "Picture" with its position; one with a caption
        // shows the caption, as "Wheel" below.
        assertEquals("Picture 1", text(R.id.indicator_information_pictures));

        View next = a.findViewById(R.id.btn_information_pictures_next);
        View previous = a.findViewById(R.id.btn_information_pictures_previous);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());
        next.performClick();
        idle(1000);
        assertEquals("Wheel", text(R.id.indicator_information_pictures));
        // Each page is one pager width wide, so the second page sits at a scroll equal to that
        // width.
        assertEquals(pages.getWidth(), pages.getScrollX());
        previous.performClick();
        idle(1000);
        assertEquals("Picture 1", text(R.id.indicator_information_pictures));
        assertEquals(0, pages.getScrollX());
    }

    @Test
    public void soundPlaysPausesAndShowsThePictureOfItsTime() throws Exception {
        // Times 2 and 0 are passed in reverse; with the sound synced, the picture of time 0 shows
        // first.
        Point point = info("Listen.", picture(png("b.png", 30), 0, 2, "Later"), picture(png("a.png", 20), 0, 0, "Start"));
        point.information.sound = wav("s.wav");
        point.information.synced = true;
        open(point);
        SeekBar bar = a.findViewById(R.id.sb_progress);
        assertEquals("Start", text(R.id.tv_caption));
        assertEquals("00:00", text(R.id.tv_elapsed_time));
        assertEquals(R.drawable.ic_sound_play, icon(R.id.btn_play));

        a.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.ic_sound_pause, icon(R.id.btn_play));
        // 2.5 s into the 4 s set by duration, playback is past the 2 s picture time and past half
        // its length.
        idle(2500);
        assertEquals("Later", text(R.id.tv_caption));
        assertEquals("00:02", text(R.id.tv_elapsed_time));
        assertTrue(bar.getProgress() >= 50);

        a.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.ic_sound_play, icon(R.id.btn_play));
        // After the pause, the bar must not move during the next second.
        int progress = bar.getProgress();
        idle(1000);
        assertEquals(progress, bar.getProgress());
    }

    @Test
    public void videoPlaysAndPauses() throws Exception {
        // A 10 s length, so five seconds of play puts the bar at 40 or more.
        duration = 10000;
        Point point = info("Watch.");
        // The shadow player takes its length from the provider, so a WAV file under an .mp4 name
        // is enough.
        point.information.video = wav("v.mp4");
        open(point);
        // The display hands the video view its surface.
        TextureView video = a.findViewById(R.id.tv_information_video_view);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 200);
        SeekBar bar = a.findViewById(R.id.sb_information_video_progress);
        assertEquals("00:00", text(R.id.tv_information_video_progress));

        a.findViewById(R.id.iv_information_video_play).performClick();
        assertEquals(R.drawable.ic_icons_media_pause, icon(R.id.iv_information_video_play));
        idle(5000);
        assertEquals("00:04", text(R.id.tv_information_video_progress));
        assertTrue(bar.getProgress() >= 40);

        a.findViewById(R.id.iv_information_video_play).performClick();
        assertEquals(R.drawable.ic_icons_media_play, icon(R.id.iv_information_video_play));
        int progress = bar.getProgress();
        idle(1000);
        assertEquals(progress, bar.getProgress());
    }

    /**
     * The shadow of this manager holds the sensors that the tests add and the listeners that the
     * screen registers.
     */
    private SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The fragment in the activity's container: information content, or PhotosphereFragment for a
     * sphere.
     */
    private Fragment shown() {
        return a.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * The first child of the shown fragment's content frame, which is the sphere's GL view holding
     * the mRenderer field.
     */
    private View sphereView() {
        return ((ViewGroup) shown().getView()
                .findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The GL thread's work on a new surface: returns the GL calls of its first frame. */
    private List<String> drawFrame(View view) {
        // The proxy records every GL method name and returns null. It answers glGetIntegerv by
        // writing 2048 into the first slot of the int array argument, the only query it answers.
        List<String> calls = new ArrayList<>();
        GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GL10.class}, (o, m, args) -> {
            calls.add(m.getName());
            if (m.getName().equals("glGetIntegerv")) {
                ((int[]) args[1])[0] = 2048;
            }
            return null;
        });
        // The renderer is taken from the view by reflection and is called in the order a GL thread
        // would use: created, sized to the view, then one frame. The list is cleared in between,
        // so it holds only that frame's calls.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
        calls.clear();
        renderer.onDrawFrame(gl);
        return calls;
    }

    /**
     * Down and up at the same point 50 ms apart, then half a second for the screen to react.
     */
    private void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x, y, t, 0);
        touch(v, MotionEvent.ACTION_UP, x, y, t, 50);
        idle(500);
    }

    /**
     * x, y and z give the zone's direction on the sphere; with null text the zone has no
     * information to open.
     */
    private PhotosphereZone zone(long id, float x, float y, float z, String text) {
        PhotosphereZone zone = new PhotosphereZone();
        zone.id = id;
        zone.name = "Bell";
        zone.x = x;
        zone.y = y;
        zone.z = z;
        if (text != null) {
            zone.information = info(text).information;
        }
        return zone;
    }

    /**
     * The SoundPool is reached by reflection, first the fragment's mSoundPlayer and then its
     * mPool.
     */
    private SoundPool beeper() {
        Object player = ReflectionHelpers.getField(shown(), "mSoundPlayer");
        return ReflectionHelpers.getField(player, "mPool");
    }

    @Test
    public void photosphereRotatesByTouchOrSensorsAndOpensTheTappedZone() throws Exception {
        // A rotation vector sensor makes the sensor mode available, and the sphere starts in it;
        // with no sensors it starts in touch mode, as a later test checks.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // At start the centre of the view looks at (0, 0, -1), as the test mode shows when tapped.
        open(sphere(zone(7, 0, 0, -1, "A bell.")));
        assertEquals(a.getString(R.string.explorrando_auto_rotation), text(R.id.tvMessage));
        assertEquals(R.drawable.ic_rotation, icon(R.id.btnRotation));
        // Listeners are registered only while sensor rotation is on, and are removed in touch
        // mode.
        assertFalse(shadowOf(sensors()).getListeners().isEmpty());
        a.findViewById(R.id.btnRotation).performClick();
        assertEquals(a.getString(R.string.explorrando_touch_rotation), text(R.id.tvMessage));
        assertEquals(R.drawable.ic_touch_screen, icon(R.id.btnRotation));
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        a.findViewById(R.id.btnRotation).performClick();
        assertEquals(R.drawable.ic_rotation, icon(R.id.btnRotation));
        assertFalse(shadowOf(sensors()).getListeners().isEmpty());
        // The sensors rest while the screen is left.
        controller.pause();
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        controller.resume();
        assertFalse(shadowOf(sensors()).getListeners().isEmpty());

        View view = sphereView();
        assertTrue("the picture is drawn on the sphere", drawFrame(view).contains("glDrawArrays"));
        SoundPool beeper = beeper();
        // The centre of the view looks at (0, 0, -1), the direction of zone 7, so this tap hits
        // it.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // The shadow SoundPool plays only once the sound is reported as loaded, so the test
        // reports the load before checking that the beep played.
        shadowOf(beeper).notifyResourceLoaded(R.raw.beep, true);
        assertTrue(shadowOf(beeper).wasResourcePlayed(R.raw.beep));
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern {0, 100} starts at once and vibrates for 100 ms.
        assertArrayEquals(new long[]{0, 100}, shadowOf(vibrator).getPattern());
        idle(500);
        assertEquals("Bell", text(android.R.id.title));
        assertEquals("A bell.", text(R.id.tv_information_text));
        // While the zone's information is shown, the sensors stay unregistered.
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }

    /** Turned a quarter to landscape, the device's y axis becomes the view's x axis. */
    @Test
    public void sensorAxesTurnWithTheScreen() {
        // Only the display's rotation is set; adjustScreenAxis rewrites the row-major 3×3 matrix
        // in place.
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        // An identity matrix goes in, so the result shows the axis mapping directly: the first row
        // (0, 1, 0) takes the device's y axis, the second row (-1, 0, 0) takes x negated, and z
        // stays as it is.
        float[] matrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        SensorsFactory.adjustScreenAxis(display, matrix);
        assertArrayEquals(new float[]{0, 1, 0, -1, 0, 0, 0, 0, 1}, matrix, 1e-6f);
    }

    /** With a gyroscope, its first reading only starts its clock: the time since boot adds no turn. */
    @Test
    public void firstGyroscopeReadingAddsNoRotation() throws Exception {
        // Accelerometer, magnetic field and gyroscope, with no rotation vector sensor, so the
        // sphere must work from these three.
        Sensor[] sensors = new Sensor[3];
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};
        for (int i = 0; i < 3; i++) {
            sensors[i] = ShadowSensor.newInstance(types[i]);
            shadowOf(sensors()).addSensor(sensors[i]);
        }
        open(sphere());
        // Gravity along z, a magnetic field, and a gyroscope turn of 0.5 rad/s about z. The
        // gyroscope's timestamp of 3.6e12 ns is one hour; if that time counted, it would add 0.5 ×
        // 3600 = 1800 rad of turn.
        float[][] readings = {{0, 0, 9.81f}, {0, 30, -30}, {0, 0, 0.5f}};
        for (int i = 0; i < 3; i++) {
            // the gyroscope's first reading comes an hour after boot
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[i])
                    .setValues(readings[i]).setTimestamp(i < 2 ? i + 1 : 3_600_000_000_000L).build(), sensors[i]);
        }
        // getRotationMatrix with a null inclination fills a 4×4 matrix from gravity and the
        // magnetic field, which is the compass orientation.
        float[] compass = new float[16];
        SensorManager.getRotationMatrix(compass, null, readings[0], readings[1]);
        // The expected matrix is 0.98 times the identity, the gyroscope's orientation with no
        // turn, plus 0.02 times the compass matrix; i % 5 == 0 selects the diagonal slots 0, 5, 10
        // and 15 of a 4×4 array.
        float[] expected = new float[16];
        for (int i = 0; i < 16; i++) {
            expected[i] = (i % 5 == 0 ? 0.98f : 0) + 0.02f * compass[i];
        }
        PhotosphereRenderer renderer = ReflectionHelpers.getField(sphereView(), "mRenderer");
        // The renderer's rotationMatrix is read by reflection and compared within 1e-5.
        assertArrayEquals(expected, ReflectionHelpers.getField(renderer, "rotationMatrix"), 1e-5f);
    }

    /** A screen's media player is released with it; a sphere keeps its one player across a zone's visit. */
    @Test
    public void mediaPlayersAreReleasedWithTheirScreens() throws Exception {
        Point sound = info("Listen.");
        sound.information.sound = wav("s.wav");
        Point video = info("Watch.");
        video.information.video = wav("v.mp4");
        // Each point is opened in turn, and each open builds a fresh activity and controller.
        for (Point point : new Point[]{sound, video}) {
            open(point);
            Fragment content = shown().getChildFragmentManager().findFragmentById(R.id.ll_information_content_container);
            if (point == video) {
                ((TextureView) a.findViewById(R.id.tv_information_video_view)).getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 200);
            }
            // The field to read depends on the content: the audio player for the sound point, the
            // video player for the video point.
            MediaPlayer player = ReflectionHelpers.getField(content, point == sound ? "mAudioPlayer" : "mVideoPlayer");
            // The END state of the shadow player shows that release() was called when the activity
            // was destroyed.
            controller.pause().stop().destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }

        // For a sphere, opening a zone and closing it again must not leave a second live player.
        open(sphere(zone(7, 0, 0, -1, "A bell.")));
        MediaPlayer player = ReflectionHelpers.getField(shown(), "mAudioPlayer");
        View view = sphereView();
        drawFrame(view);
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        a.findViewById(R.id.btn_information_close).performClick();
        idle(500);
        MediaPlayer now = ReflectionHelpers.getField(shown(), "mAudioPlayer");
        // Either the same player is still in use, or the old one was released before a new one
        // took its place.
        assertTrue(now == player || shadowOf(player).getState() == ShadowMediaPlayer.State.END);
        controller.pause().stop().destroy();
        // Whichever player is current at the end is released with the activity.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(now).getState());
    }

    @Test
    public void closeButtonsGoBack() throws Exception {
        open(info("Text only."));
        a.findViewById(R.id.btn_information_close).performClick();
        // Closing plain information finishes the activity.
        assertTrue(a.isFinishing());
        open(sphere(zone(7, 0, 0, -1, "A bell.")));
        View view = sphereView();
        drawFrame(view);
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // A zone's information closes back to the sphere.
        a.findViewById(R.id.btn_information_close).performClick();
        idle(500);
        // Closing a zone's information goes back to the sphere without finishing; the back button
        // then finishes the activity.
        assertFalse(a.isFinishing());
        assertTrue(shown() instanceof PhotosphereFragment);
        a.findViewById(R.id.ivBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void photosphereWithoutSoundOpensItsZones() throws Exception {
        Point point = sphere(zone(7, 0, 0, -1, "A bell."));
        // With no sound file, the tap must still open the zone.
        point.photosphere.sound = null;
        open(point);
        View view = sphereView();
        drawFrame(view);
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertEquals("A bell.", text(R.id.tv_information_text));
    }

    // The rules those jobs rest on.

    @Test
    public void picturesSwipeShowCreditsAndStopAtTheLast() throws Exception {
        Picture credited = picture(png("b.png", 30), 2, -1, "Wheel");
        credited.credits = "J. Miller";
        // Three pictures with orders 3, 2 and 1 are shown as a, b and c; "Wheel" is the second
        // page and the only one with credits.
        open(info("Mill.", picture(png("c.png", 40), 3, -1, null), credited, picture(png("a.png", 20), 1, -1, null)));
        ViewGroup pages = a.findViewById(R.id.vf_information_pictures);
        int width = pages.getWidth();
        // A leftward drag across 60% of the width, from 80% to 20%, moves one page forward.
        drag(pages, width * 0.8f, width * 0.2f, 50);
        assertEquals("Wheel", text(R.id.indicator_information_pictures));
        assertEquals(width, pages.getScrollX());
        // A page without credits hides its credits view; a page with credits shows their text.
        assertEquals(View.GONE, pages.getChildAt(0).findViewById(R.id.credits).getVisibility());
        assertEquals("J. Miller", ((TextView) pages.getChildAt(1).findViewById(R.id.credits)).getText().toString());
        assertEquals(View.VISIBLE, pages.getChildAt(1).findViewById(R.id.credits).getVisibility());

        a.findViewById(R.id.btn_information_pictures_next).performClick();
        idle(1000);
        // From the second page, the first click reaches the third and last page, and the second
        // click must leave it there, at twice the width.
        a.findViewById(R.id.btn_information_pictures_next).performClick();
        idle(1000);
        assertEquals("Picture 3", text(R.id.indicator_information_pictures));
        assertEquals(2 * width, pages.getScrollX());
    }

    @Test
    public void lessThanTwoPicturesShowNoButtons() throws Exception {
        // A lone picture is labelled by its position, "Picture 1", whatever its order value, and
        // one page needs no buttons.
        open(info("One.", picture(png("a.png", 20), 5, -1, null)));
        assertEquals("Picture 1", text(R.id.indicator_information_pictures));
        assertEquals(View.GONE, a.findViewById(R.id.btn_information_pictures_next).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_information_pictures_previous).getVisibility());

        // With no pictures the indicator is empty.
        open(info("None."));
        assertEquals("None.", text(R.id.tv_information_text));
        assertEquals("", text(R.id.indicator_information_pictures));
        assertEquals(View.GONE, a.findViewById(R.id.btn_information_pictures_next).getVisibility());
    }

    @Test
    public void syncedSoundAutoplaysSeeksAndRewindsAtTheEnd() throws Exception {
        // A 10 s length with pictures at 1 s and 6 s, passed in reverse.
        duration = 10000;
        Point point = info("Listen.", picture(png("b.png", 30), 0, 6, "Six"), picture(png("a.png", 20), 0, 1, "One"));
        point.information.sound = wav("s.wav");
        point.information.synced = true;
        point.information.autoplay = true;
        open(point);
        // Before the first picture's time, the first picture shows.
        assertEquals("One", text(R.id.tv_caption));
        // With autoplay set, playback is already running after open, so the button shows pause.
        assertEquals(R.drawable.ic_sound_pause, icon(R.id.btn_play));

        SeekBar bar = a.findViewById(R.id.sb_progress);
        // The bar's track runs from the left padding to the width minus the right padding; the
        // drag ends 70% along it, at 7 s of 10, past the 6 s picture.
        float from = bar.getPaddingLeft();
        drag(bar, from, from + 0.7f * (bar.getWidth() - from - bar.getPaddingRight()), bar.getHeight() / 2f);
        assertEquals("Six", text(R.id.tv_caption));
        assertTrue(bar.getProgress() >= 70);
        // dot_frame holds two children, as many as the pictures.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.dot_frame)).getChildCount());

        // From about 7 s, three more seconds reach the 10 s end, and the button goes back to play.
        idle(3000);
        assertEquals(R.drawable.ic_sound_play, icon(R.id.btn_play));
        // The next play starts over.
        a.findViewById(R.id.btn_play).performClick();
        // Playback starts again from 0, so after 1.5 s the time reads 00:01 and the 1 s picture
        // shows.
        idle(1500);
        assertEquals("00:01", text(R.id.tv_elapsed_time));
        assertEquals("One", text(R.id.tv_caption));
    }

    @Test
    public void withoutRotationSensorTheSphereStartsInTouchMode() throws Exception {
        // No sensors have been added, so the sphere starts in touch mode and the button cannot
        // leave it.
        open(sphere());
        assertEquals(R.drawable.ic_touch_screen, icon(R.id.btnRotation));
        a.findViewById(R.id.btnRotation).performClick();
        assertEquals(R.drawable.ic_touch_screen, icon(R.id.btnRotation));

        // An accelerometer and a magnetic field sensor make sensor mode available, but the sphere
        // still starts in touch mode with no listeners until the button is clicked.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        open(sphere());
        assertEquals(a.getString(R.string.explorrando_touch_rotation), text(R.id.tvMessage));
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        a.findViewById(R.id.btnRotation).performClick();
        assertEquals(R.drawable.ic_rotation, icon(R.id.btnRotation));
        assertFalse(shadowOf(sensors()).getListeners().isEmpty());
    }

    /** Each switch of the rotation mode starts from the same view, so a drag after it moves only by itself. */
    @Test
    public void dragAfterARotationSwitchStartsFromTheFirstView() throws Exception {
        // A 200-pixel drag turns the view. After a mode switch, a 40-pixel drag gives the
        // direction once. After a second switch, the same 40-pixel drag must give that same
        // direction, which holds only if each switch resets the view so that the first drag is
        // forgotten.
        open(sphere());
        View view = sphereView();
        PhotosphereRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        drawFrame(view);
        float[] first = renderer.getDirectionFromScreenCoordinates(0, 0);
        drag(view, 100, 300, 100);
        a.findViewById(R.id.btnRotation).performClick();
        drag(view, 100, 140, 100);
        drawFrame(view);
        float[] once = renderer.getDirectionFromScreenCoordinates(0, 0);
        assertFalse(Arrays.equals(first, once));
        a.findViewById(R.id.btnRotation).performClick();
        drag(view, 100, 140, 100);
        drawFrame(view);
        assertArrayEquals(once, renderer.getDirectionFromScreenCoordinates(0, 0), 1e-5f);
    }

    @Test
    public void tapsOutsideZonesOrOnAZoneWithoutInformationStayOnTheSphere() throws Exception {
        // Zone 3 has no information, so the tap reports it in the test text and beeps, but nothing
        // opens.
        open(sphere(zone(3, 0, 0, -1, null)));
        View view = sphereView();
        drawFrame(view);
        SoundPool beeper = beeper();
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertTrue(text(R.id.tvTest), text(R.id.tvTest).startsWith("Zone 3 activated"));
        shadowOf(beeper).notifyResourceLoaded(R.raw.beep, true);
        assertTrue(shadowOf(beeper).wasResourcePlayed(R.raw.beep));

        // Clearing the played sounds lets the next check see only the second tap.
        shadowOf(beeper).clearPlayed();
        // A tap 100 pixels right of centre is reported as too far from zone 3 and must not beep.
        tap(view, view.getWidth() / 2f + 100, view.getHeight() / 2f);
        assertTrue(text(R.id.tvTest), text(R.id.tvTest).contains("zone 3 is too far"));
        assertFalse(shadowOf(beeper).wasResourcePlayed(R.raw.beep));
        // The same view instance shows that the sphere fragment was not replaced.
        assertEquals(view, sphereView());
    }
}
