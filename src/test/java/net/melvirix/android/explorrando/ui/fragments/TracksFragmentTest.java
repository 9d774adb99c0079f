/*
 * Robolectric tests of HomeActivity's track list against a local TestSupport.Server whose put()
 * returns the URL a resource is served at. Each test stores a list in DataUtils or serves JSON
 * built by trackJson() and serve(), then builds the activity with start(). It reads rows through
 * list() and titles() and answers dialogs with confirm(). Results are checked in the stored list,
 * read back with stored(), and in the per-track folders under the external data folder. The tests
 * cover list order and filtering, manual and automatic sync, one track's download and deletion, a
 * resource name that leaves its folder, an unreachable server and a refused storage permission.
 */
package net.melvirix.android.explorrando.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.TestSupport;
import net.melvirix.android.explorrando.content.DataUtils;
import net.melvirix.android.explorrando.content.Track;
import net.melvirix.android.explorrando.ui.HomeActivity;
import net.melvirix.android.explorrando.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The track list, its synchronisation, and a track's download and deletion. */
@RunWith(RobolectricTestRunner.class)
public class TracksFragmentTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server; tearDown closes
     * it.
     */
    private final TestSupport.Server server = new TestSupport.Server();
    private final Context app = RuntimeEnvironment.getApplication();
    private final File data = new File(FileUtils.buildExternalDirectoryPath("data"));
    {
        // Runs for each new instance, so external storage counts as mounted before any activity is
        // built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
    private Activity activity;

    /**
     * An explicit constructor is the only place to declare Exception, which a field initialiser or
     * the instance block can throw as a checked exception.
     */
    public TracksFragmentTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Package-visible so TrackSummaryFragmentTest can build tracks the same way. The name is
     * "walk" plus the id in lower case, which the list shows capitalised.
     */
    static Track track(long id, String locale, boolean downloaded, long updatedAt) {
        Track t = new Track();
        t.id = id;
        t.name = "walk" + id;
        t.locale = locale;
        t.downloaded = downloaded;
        t.updatedAt = updatedAt;
        return t;
    }

    /**
     * Each call builds a new activity and replaces the field, while tracks already stored in
     * DataUtils stay in place for it to load.
     */
    private Activity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DataUtils.updateDataVersion(app);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle(100);
        return activity;
    }

    private ListView list() {
        TracksFragment f = (TracksFragment) activity.getFragmentManager().findFragmentById(R.id.main_content);
        ListView lv = f.getListView();
        // A height of 2000 px lays out every row of the longest list here. Rows beyond the
        // laid-out height get no child view and titles() would miss them.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    /**
     * Only laid-out children are read, so the titles come in on-screen order.
     */
    private List<String> titles() {
        ListView lv = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            titles.add(((TextView) lv.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private AlertDialog dialogSaying(String text) {
        TestSupport.waitUntil("a dialog saying " + text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null" instead of throwing, so the wait
            // simply goes on.
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void confirm(String text) {
        // Presses the positive button of the first showing dialog whose message contains the text.
        dialogSaying(text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Builds the archive in memory. Names ending in "/" become folder entries with no content, and
     * every other entry holds the bytes of its own name. For example, zip("15/", "15/1/",
     * "15/1/2.png") gives two folder entries and one file.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write(name.getBytes());
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The JSON of one English track with a picture, a tile archive and one point. */
    private String trackJson(long id, long updatedAt) throws Exception {
        // For id 1 the prefix is "/1/", so each resource sits on the server under the track's own
        // path. The URL returned by put() goes into the JSON.
        String p = "/" + id + "/";
        return "{\"id\":" + id + ",\"name\":\"walk" + id + "\",\"locale\":\"en\",\"updatedAt\":" + updatedAt
                + ",\"picture\":\"" + server.put(p + "cover.png", new byte[]{1}) + "\""
                + ",\"layer\":{\"archive\":\"" + server.put(p + "tiles.zip", zip("15/", "15/1/", "15/1/2.png")) + "\"}"
                + ",\"points\":[{\"id\":1,\"latitude\":45.5,\"longitude\":6.1,\"active\":1"
                + ",\"markerFile\":\"" + server.put(p + "marker.png", new byte[]{2}) + "\""
                + ",\"iconFile\":\"" + server.put(p + "icon.png", new byte[]{3}) + "\""
                + ",\"information\":{\"sound\":\"" + server.put(p + "sound.mp3", new byte[]{4}) + "\""
                + ",\"pictures\":[{\"file\":\"" + server.put(p + "pic.jpg", new byte[]{5}) + "\"}]}}]}";
    }

    private void serve(String... tracks) {
        // The track objects are joined into one JSON array. Its served URL becomes the data URL
        // the app syncs from.
        DataUtils.setDataUrl(app, server.put("/tracks.json", ("[" + String.join(",", tracks) + "]").getBytes()));
    }

    /**
     * Searches the list as stored in DataUtils by id. Gives null when no list is stored or no
     * track matches.
     */
    private Track stored(long id) {
        List<Track> tracks = DataUtils.getTracks(app);
        if (tracks != null) {
            for (Track t : tracks) {
                if (t.id == id) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void listShowsEnabledPublishedTracksOfTheLanguageDownloadedFirst() {
        List<Track> tracks = new ArrayList<>();
        tracks.add(track(1, "en", false, 5));
        tracks.add(track(2, "en", true, 1));
        tracks.add(track(3, "fr", true, 9));
        tracks.add(track(4, "en", false, 9));
        tracks.add(track(5, "en", true, 3));
        Track disabled = track(6, "en", true, 9);
        disabled.enabled = false;
        tracks.add(disabled);
        Track draft = track(7, "en", true, 9);
        draft.published = false;
        tracks.add(draft);
        DataUtils.setTracks(app, tracks);
        // The sync stamp set next keeps the app from fetching this URL, so only the stored list is
        // shown.
        DataUtils.setDataUrl(app, server.url("/tracks.json"));
        DataUtils.markSyncAttemptedNow(app);
        start();
        // Track 3 is French and tracks 6 and 7 are disabled or unpublished, so they are left out.
        // Downloaded tracks 5 and 2 come first, then 4 and 1. Within each group the later
        // updatedAt comes first: 3 before 1, and 9 before 5.
        assertEquals(List.of("Walk5", "Walk2", "Walk4", "Walk1"), titles());

        // none in the device's language: the empty screen
        tracks.removeIf(t -> t.id != 3);
        DataUtils.setTracks(app, tracks);
        start();
        assertEquals(0, titles().size());
        TextView empty = activity.findViewById(R.id.tv_empty_screen);
        assertTrue(empty.isShown());
        assertEquals(app.getString(R.string.empty_track_screen), empty.getText().toString());
    }

    @Test
    public void menuSyncFetchesEveryResourceOfDownloadedTracksAndUnzipsTiles() throws Exception {
        List<Track> tracks = new ArrayList<>();
        tracks.add(track(1, "en", true, 1));
        DataUtils.setTracks(app, tracks);
        // Both served tracks carry updatedAt 2, newer than the stored track 1 (1), and track 2 is
        // not stored at all.
        serve(trackJson(1, 2), trackJson(2, 2));
        long attempted = System.currentTimeMillis() - 30000;
        DataUtils.setLong(app, "last_sync_attempted", attempted);
        start();
        // synchronised less than a minute ago: no automatic sync
        assertEquals(attempted, DataUtils.getLastSyncAttemptedTime(app));

        activity.findViewById(R.id.btn_locale).performClick();
        activity.findViewById(R.id.btn_sync).performClick();
        // The confirmation counts two updates: the newer track 1 and the new track 2.
        confirm(app.getString(R.string.download_updates, 2));
        TestSupport.waitUntil("the list stored", () -> stored(2) != null);
        // The stored list and the shown list change separately, so each is waited for.
        TestSupport.waitUntil("the list shown", () -> titles().size() == 2);

        Track t = stored(1);
        File folder = new File(data, "1");
        // Track 1 was already downloaded before the sync, so its resources are fetched again and
        // its paths point to local files under data/1.
        assertTrue(t.downloaded);
        assertEquals(new File(folder, "cover.png").getAbsolutePath(), t.picture);
        for (String name : new String[]{"cover.png", "tiles.zip", "marker.png", "icon.png", "sound.mp3", "pic.jpg", "tiles/15/1/2.png"}) {
            assertTrue(name, new File(folder, name).isFile());
        }
        // After tiles.zip is unzipped into the tiles folder, the layer's archive points to that
        // folder, not to the zip.
        assertEquals(new File(folder, "tiles").getAbsolutePath(), t.layer.archive);
        assertEquals(new File(folder, "pic.jpg").getAbsolutePath(), t.points.get(0).information.pictures.get(0).file);
        // Track 2 was never downloaded, so only its list entry is stored and no folder is made.
        assertFalse(new File(data, "2").exists());
        // The downloaded track 1 comes before track 2.
        assertEquals(List.of("Walk1", "Walk2"), titles());
    }

    @Test
    public void automaticSyncAsksToConfirmUpdatesAfterAMinute() throws Exception {
        List<Track> tracks = new ArrayList<>();
        tracks.add(track(1, "en", true, 1));
        DataUtils.setTracks(app, tracks);
        serve(trackJson(1, 2));
        // A stamp 61 s old is past the one-minute gap, so start() syncs on its own. Compare the 30
        // s in the test above.
        DataUtils.setLong(app, "last_sync_attempted", System.currentTimeMillis() - 61000);
        start();
        // The adapter is kept so a new one can show that the list was rebuilt after the update.
        Object shown = list().getAdapter();
        confirm(app.getString(R.string.download_updates, 1));
        TestSupport.waitUntil("the list shown again", () -> list().getAdapter() != shown);
        // The stored track now carries the served updatedAt of 2.
        assertEquals(2, stored(1).updatedAt);
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        DataUtils.setDataUrl(app, server.url("/tracks.json"));
        // Closed before the activity starts, so its first fetch of the list fails.
        server.close();
        start();
        dialogSaying(app.getString(0x7f08003b));
    }

    @Test
    public void trackDownloadedFromItsRowAndDeletedFromItsButton() throws Exception {
        serve(trackJson(1, 1));
        start();
        // No list is stored, so start() fetches the served one before any row exists.
        TestSupport.waitUntil("the list shown", () -> titles().size() == 1);

        list().getChildAt(0).performClick();
        confirm("walk1");
        // A row at full alpha is shown as downloaded, and a faded row as not downloaded.
        TestSupport.waitUntil("the track shown downloaded", () -> list().getChildAt(0).getAlpha() == 1f);
        assertTrue(stored(1).downloaded);
        File pic = new File(data, "1/pic.jpg");
        assertTrue(pic.isFile());

        // On a downloaded row, the download button deletes the track after the confirmation.
        list().getChildAt(0).findViewById(R.id.btn_download).performClick();
        confirm("walk1");
        TestSupport.waitUntil("the track shown not downloaded", () -> list().getChildAt(0).getAlpha() < 1f);
        assertFalse(stored(1).downloaded);
        assertFalse(pic.exists());
        // The whole track folder goes, not only its files.
        assertFalse(new File(data, "1").exists());
    }

    @Test
    public void resourceNameLeavingTheTrackFolderIsRefused() throws Exception {
        // served, so a missing check would write it beside the track folders
        server.put("/1/../evil.png", new byte[]{1});
        // The encoded %2F keeps "../" inside one path segment of the URL. A file name taken from
        // that segment after decoding would point out of data/1.
        String evil = server.url("/1/..%2Fevil.png");
        serve("{\"id\":1,\"locale\":\"en\",\"picture\":\"" + evil + "\",\"points\":[]}");
        start();
        TestSupport.waitUntil("the list shown", () -> titles().size() == 1);
        list().getChildAt(0).performClick();
        confirm("");
        dialogSaying(app.getString(R.string.update_failed));
        // The refused name would have put evil.png directly in the data folder beside the track
        // folders.
        assertFalse(new File(data, "evil.png").exists());
    }

    @Test
    public void storageRefusedForGoodIsNotAskedAgain() {
        DataUtils.setDataUrl(app, server.url("/tracks.json"));
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.idle(100);
        // Refuses the storage permission asked for by the permission request the activity launched
        // for a result.
        TestSupport.refuse(activity, shadowOf(activity).getNextStartedActivityForResult().intent,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(TestSupport.shows(activity.findViewById(android.R.id.content), app.getString(R.string.storage_access_denied)));
        // After a permanent refusal the activity launches no second request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
