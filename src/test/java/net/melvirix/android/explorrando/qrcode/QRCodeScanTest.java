/*
 * Drives the QR scanner inside HomeActivity under Robolectric. Each scan test grants permissions
 * and starts the activity until the scanner fragment fills the main area. It then fires the
 * surface callbacks so a camera is opened, and feeds that camera one NV21 preview frame drawn from
 * a ZXing-encoded QR code. A matching code must store the data URL, play the sound once, vibrate,
 * switch to the track list loaded from a local server and release the camera; any other code only
 * shows a timed warning. The helpers read private fields by reflection, so renaming mCamera,
 * mSoundPlayer or mPool breaks them.
 */
package net.melvirix.android.explorrando.qrcode;

import static net.melvirix.android.explorrando.TestSupport.shows;
import static net.melvirix.android.explorrando.TestSupport.idle;
import static net.melvirix.android.explorrando.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.koushikdutta.ion.Ion;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.TestSupport;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.ui.HomeActivity;
import net.melvirix.android.explorrando.ui.fragments.QRCodeFragment;
import net.melvirix.android.explorrando.ui.fragments.TracksFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** The QR code scanner as HomeActivity shows it, fed with camera frames holding real QR codes. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanTest {
    /**
     * The host and the /tracks/ path are what isValidAcceptsOnlyTrackUrls shows the check depends
     * on; the local server answers the same path.
     */
    private static final String VALID = "http://tracks.trailguide.example/tracks/walks.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity activity;
    private QRCodeFragment fragment;
    /**
     * Read from the camera source by reflection in startScanner, so only tests that call it have a
     * camera.
     */
    private Camera camera;

    @Before
    public void setUp() {
        // Registers one back-facing camera under id 0, so the scanner has a camera to open under
        // Robolectric.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void validCodeStoresUrlAndOpensTrackList() throws Exception {
        TestSupport.Server server = new TestSupport.Server();
        try {
            // Serves a JSON array holding a single English track with no points at the code's
            // path, so the track list reached after the scan has exactly one row.
            server.put("/tracks/walks.json", "[{\"id\":1,\"name\":\"Forest walk\",\"locale\":\"en\",\"points\":[]}]".getBytes());
            // The code's host is not local: the app's HTTP client reaches it through a proxy on 127.0.0.1.
            Ion.getDefault(app).configure().proxy("127.0.0.1", Uri.parse(server.url("/")).getPort());
            startScanner();
            // The sound's SoundPool is reached through two private fields; marking its resource as
            // loaded before the scan lets the later playback be recorded, and the check below
            // expects exactly one.
            SoundPool pool = (SoundPool) field(field(fragment, "mSoundPlayer"), "mPool");
            shadowOf(pool).notifyResourceLoaded(R.raw.barcode, true);

            show(VALID);
            waitUntil("track list", () -> content() instanceof TracksFragment);
            // The scanned text is stored as the data URL exactly as encoded.
            assertEquals(VALID, DataUtils.getDataUrl(app));
            assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.barcode).size());
            // The pattern {0, 100} means no delay, then 100 ms of vibration.
            assertArrayEquals(new long[]{0, 100}, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getPattern());
            TracksFragment tracks = (TracksFragment) content();
            // The adapter may be filled after the fragment appears, so the test waits for a count
            // of 1, matching the single served track.
            waitUntil("served tracks listed", () -> tracks.getListAdapter() != null && tracks.getListAdapter().getCount() == 1);
            // Loading the list must not replace the track list fragment.
            assertSame(tracks, content());
            assertTrue(shadowOf(camera).isReleased());
        } finally {
            // Runs even when an assertion fails, so the default Ion client that later tests share
            // goes back to direct connections and the server is closed.
            Ion.getDefault(app).configure().disableProxy();
            server.close();
        }
    }

    @Test
    public void otherCodeShowsInvalidMessageForThreeSeconds() throws Exception {
        startScanner();
        TextView message = fragment.getView().findViewById(R.id.message);
        // Same scheme and path as VALID but another host, so the check rejects it.
        show("http://example.com/tracks/walks.json");
        waitUntil("invalid message", () -> message.getText().toString().equals(app.getString(R.string.qrscan_details_invalid)));
        // The warning also turns the text light orange.
        assertEquals(app.getColor(R.color.light_orange), message.getCurrentTextColor());
        // After three more seconds the text and colour are back to normal, the scanner is still
        // shown and no data URL was stored.
        idle(3000);
        assertEquals(app.getString(R.string.qrscan_details_normal), message.getText().toString());
        assertEquals(app.getColor(R.color.dark), message.getCurrentTextColor());
        assertSame(fragment, content());
        assertNull(DataUtils.getDataUrl(app));
    }

    @Test
    public void flashButtonSwitchesTorch() throws Exception {
        startScanner();
        Camera.Parameters params = camera.getParameters();
        // Declaring the supported modes, torch among them, and starting from off gives the button
        // a known state to toggle.
        shadowOf(params).setSupportedFlashModes("off", "auto", "on", "torch");
        params.setFlashMode("off");
        camera.setParameters(params);
        ImageView button = fragment.getView().findViewById(R.id.action_scan_flash);

        // Each click flips between off and torch and swaps the icon to match: first to torch with
        // the flash-on icon, then back to off with the flash-off icon.
        button.performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on_white_24px, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off_white_24px, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedCameraShowsSnackbarAndAsksAgainUntilNeverAsked() {
        // Only storage is granted, so the start has to ask for the camera.
        start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity shadow = shadowOf(activity);
        // The permission request travels as an activity started for result, with the asked names
        // in that extra; the shadow queues it so the test can read it.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // refused once: the rationale's button asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With the rationale flag on, a refusal shows the denied snackbar and sends no new request
        // by itself.
        TestSupport.refuse(activity, request, Manifest.permission.CAMERA);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(shows(content, app.getString(R.string.permission_camera_denied)));
        assertNull(shadow.getNextStartedActivityForResult());
        ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1).performClick();
        Intent again = shadow.getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                again.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // refused and never to be asked again: no more asking
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // Refusing with the rationale flag off means never ask again: no further request, and no
        // camera source is created.
        TestSupport.refuse(activity, again, Manifest.permission.CAMERA);
        assertNull(shadow.getNextStartedActivityForResult());
        assertNull(fragment.mCameraSource);
    }

    @Test
    public void isValidAcceptsOnlyTrackUrls() {
        // isValid is called on an instance that is never attached, so the check needs no view or
        // activity.
        QRCodeFragment f = new QRCodeFragment();
        // Accepted: http with the exact host, and https with a www prefix, both under /tracks/.
        for (String url : new String[]{VALID, "https://www.tracks.trailguide.example/tracks/x"}) {
            assertTrue(url, f.isValid(url));
        }
        // Rejected: a path outside /tracks/, an ftp scheme, a host that only ends with the name, a
        // host that only starts with it, no scheme at all, and null, which must return false
        // rather than throw.
        for (String url : new String[]{"http://tracks.trailguide.example/other", "ftp://tracks.trailguide.example/tracks/x",
                "http://eviltracks.trailguide.example/tracks/x", "http://tracks.trailguide.example.evil.com/tracks/x",
                "tracks.trailguide.example/tracks/x", null}) {
            assertFalse(url, f.isValid(url));
        }
    }

    private void start(String... permissions) {
        // Permissions are granted before the activity is built, so they are already in place when
        // it starts.
        shadowOf(app).grantPermissions(permissions);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil("scanner", () -> content() instanceof QRCodeFragment);
        fragment = (QRCodeFragment) content();
    }

    /** Starts the scanner with both permissions, makes its surface and takes the camera it opened. */
    private void startScanner() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The preview's first child is the SurfaceView; calling surfaceCreated on every registered
        // callback plays the system's part in making the surface.
        SurfaceView surface = (SurfaceView) fragment.mPreview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // mCamera is read only after the callbacks have run, since the test expects the camera to
        // be open by then.
        camera = (Camera) field(fragment.mCameraSource, "mCamera");
    }

    /** Puts a QR code of the text in front of the camera as one NV21 preview frame. */
    private void show(String text) throws Exception {
        // ZXing returns a matrix of the requested 640 by 480 size, so each bit maps to one frame
        // pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        // NV21 is a full Y plane of 640*480 = 307200 bytes followed by interleaved V/U at quarter
        // resolution, 153600 bytes, 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, which keeps the frame grey; the loop below overwrites only the Y
        // plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Dark modules become luminance 0 and light ones 255; the index y*640+x never
                // leaves the Y plane.
                nv21[y * 640 + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Delivers the frame to the preview callback the scanner registered on the camera.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private android.app.Fragment content() {
        // The scanner and the track list both live in R.id.main_content of the framework fragment
        // manager.
        return activity.getFragmentManager().findFragmentById(R.id.main_content);
    }


    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found; setAccessible lets private fields be read.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
