/*
 * Stores and restores walking-track data in the private "TrackData" SharedPreferences file, and
 * turns a server JSON array into Track objects. parseTracks walks each track object and builds its
 * route, layer, categories and points. Each point can carry nested information, pictures and
 * photosphere zones, and parsing drops only the element whose parsing throws. The parsed data can
 * be saved as a whole list with setTracks or as one selected track with setTrack, both serialized
 * by one shared Gson instance. The selected track is also held in a static field, so getTrack
 * reads preferences only until that cache is filled, and reset clears the cache and the file
 * together.
 */
package net.melvirix.android.explorrando.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static net.melvirix.android.explorrando.util.LogUtils.LOGE;
import static net.melvirix.android.explorrando.util.LogUtils.makeLogTag;

public class DataUtils {

    private static final String TAG = makeLogTag(DataUtils.class);

    /**
     * One Gson instance serves every conversion to and from stored JSON, so what setTrack and
     * setTracks write is read back by the same mapping.
     */
    private static Gson GSON = new GsonBuilder().create();
    /**
     * In-memory copy of the selected track, shared by getTrack, setTrack and reset; null means
     * either not yet loaded or nothing stored.
     */
    private static Track track = null;

    private DataUtils() {

    }

    /**
     * A missing key reads as -1, so a fresh install, or data whose stored version is 0 or 1, gives
     * true; once 2 is stored it gives false.
     */
    public static boolean needReset(Context context) {
        int version = getInt(context, "track_data_version", -1);
        return version < 2;
    }

    /**
     * reset clears the whole file, including this key, so needReset is true again until this is
     * called once more.
     */
    public static void updateDataVersion(Context context) {
        setInt(context, "track_data_version", 2);
    }

    /**
     * Returns null when no URL has been stored, including right after reset.
     */
    public static String getDataUrl(Context context) {
        return getString(context, "data_url", null);
    }

    public static void setDataUrl(Context context, String url) {
        setString(context, "data_url", url);
    }

    /**
     * Milliseconds since the epoch as written by markSyncAttemptedNow; 0 when never attempted, or
     * after resetSyncAttempted or reset.
     */
    public static long getLastSyncAttemptedTime(Context context) {
        return getLong(context, "last_sync_attempted", 0);
    }

    public static void markSyncAttemptedNow(Context context) {
        setLong(context, "last_sync_attempted", System.currentTimeMillis());
    }

    /**
     * Stores 0, the same value a missing key reads as, so callers cannot tell a reset from never
     * having synced.
     */
    public static void resetSyncAttempted(Context context) {
        setLong(context, "last_sync_attempted", 0);
    }

    /**
     * Lazy load: the first call after startup or reset deserializes the stored JSON and caches it.
     * Later calls return the same cached object, so changes made through it are seen by every
     * caller but reach storage only through setTrack.
     */
    public static Track getTrack(Context context) {
        if (track == null) {
            String trackString = getString(context, "track_data", null);
            // Nothing stored: returns null, since the cache is still null here, and leaves it
            // empty so a later call checks the preferences again.
            if (Strings.isNullOrEmpty(trackString)) {
                return track;
            }
            track = GSON.fromJson(trackString, Track.class);
        }
        return track;
    }

    /**
     * The cache is replaced at once while apply() writes to disk in the background, so getTrack
     * returns the new track immediately.
     */
    public static void setTrack(Context context, Track t) {
        track = t;
        setString(context, "track_data", GSON.toJson(track));
    }

    /**
     * Nothing is cached here: each call parses the stored array again and returns a new list, or
     * null when no list has been stored.
     */
    public static List<Track> getTracks(Context context) {
        List<Track> tracks = null;
        String tracksString = getString(context, "tracks_data", null);
        if (!Strings.isNullOrEmpty(tracksString)) {
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList to let
            // callers add or remove tracks.
            tracks = new ArrayList<>(Arrays.asList(GSON.fromJson(tracksString, Track[].class)));
        }
        return tracks;
    }

    public static void setTracks(Context context, List<Track> tracks) {
        // Stored as a JSON array so getTracks can read it back with Track[].class without a
        // generic type token.
        setString(context, "tracks_data", GSON.toJson(tracks.toArray()));
    }

    /**
     * Always returns a list, never null: text that is not a JSON array yields an empty list. Each
     * array element is parsed inside its own try block, so an element that throws is logged and
     * skipped while the others are kept in order. An element that is not an object or lacks a
     * "points" array is one such case.
     */
    public static List<Track> parseTracks(String json) {
        ArrayList<Track> tracks = new ArrayList<>();

        JSONArray tr = null;
        // If the text is not a JSON array, tr stays null and the loop below is skipped.
        try {
            tr = new JSONArray(json);
        } catch (Exception e) {
            LOGE(TAG, "error occurred parsing json data", e);
        }

        if (tr != null) {
            for (int i = 0; i < tr.length(); i++) {
                try {
                    Track track = new Track();
                    JSONObject t = (JSONObject) tr.get(i);

                    // optLong without a fallback gives 0 when "id" is missing or not numeric.
                    track.id = t.optLong("id");
                    track.name = obtainString(t, "name");
                    track.description = obtainString(t, "description");
                    track.locale = obtainString(t, "locale");
                    track.picture = obtainString(t, "picture");
                    // A missing distance gives 0, while updatedAt and deletedAt fall back to -1,
                    // so -1 marks an absent timestamp.
                    track.distance = (float) t.optDouble("distance", 0);
                    track.updatedAt = t.optLong("updatedAt", -1);
                    track.deletedAt = t.optLong("deletedAt", -1);

                    // start is set only when both coordinates are present and not JSON null;
                    // otherwise it is left untouched.
                    if (t.has("latitude") && !t.isNull("latitude") && t.has("longitude") && !t.isNull("longitude")) {
                        track.start = new LatLng(t.getDouble("latitude"), t.getDouble("longitude"));
                    }

                    // Route points are read with getJSONArray and getDouble, which throw on a
                    // missing array or coordinate. No inner try wraps them, so such an error
                    // reaches the track-level catch and the whole track is dropped.
                    if (t.has("route") && !t.isNull("route")) {
                        JSONObject r = t.getJSONObject("route");
                        Route route = new Route();
                        route.type = obtainString(r, "type");
                        route.width = (float) r.optDouble("width", 0);
                        route.gap = (float) r.optDouble("gap", 0);
                        route.color = obtainString(r, "color");
                        route.points = new ArrayList<>();

                        JSONArray pts = r.getJSONArray("points");
                        if (tr != null) {
                            for (int j = 0; j < pts.length(); j++) {
                                JSONObject p = (JSONObject) pts.get(j);
                                route.points.add(new LatLng(p.getDouble("latitude"), p.getDouble("longitude")));
                            }
                        }
                        track.route = route;
                    }

                    // Each corner bound is set only when both of its values are non-null; isNull
                    // is also true for an absent key, so a missing corner leaves that bound unset.
                    if (t.has("layer") && !t.isNull("layer")) {
                        JSONObject l = t.getJSONObject("layer");
                        Layer layer = new Layer();
                        layer.type = obtainString(l, "type");
                        layer.archive = obtainString(l, "archive");
                        // minZoom and maxZoom both default to 0 when absent.
                        layer.minZoom = l.optInt("minZoom", 0);
                        layer.maxZoom = l.optInt("maxZoom", 0);
                        if (!l.isNull("northEastLatitude") && !l.isNull("northEastLongitude")) {
                            layer.northEastBound = new LatLng(l.getDouble("northEastLatitude"), l.getDouble("northEastLongitude"));
                        }
                        if (!l.isNull("southWestLatitude") && !l.isNull("southWestLongitude")) {
                            layer.southWestBound = new LatLng(l.getDouble("southWestLatitude"), l.getDouble("southWestLongitude"));
                        }
                        track.layer = layer;
                    }

                    // optJSONArray returns null when the value is not an array, which the check
                    // below covers. Each entry has its own try, so one bad entry is logged and
                    // skipped.
                    if (t.has("categories") && !t.isNull("categories")) {
                        JSONArray categories = t.optJSONArray("categories");
                        if (categories != null) {
                            for (int j = 0; j < categories.length(); j++) {
                                try {
                                    String answer = categories.getString(j);
                                    // Empty strings are not added.
                                    if (!Strings.isNullOrEmpty(answer)) {
                                        track.categories.add(answer);
                                    }
                                } catch (Exception e) {
                                    LOGE(TAG, "error occurred parsing categories data", e);
                                }
                            }
                        }
                    }

                    // Unlike the other sections, "points" is required: getJSONArray throws when it
                    // is missing or not an array, and the track-level catch then drops the whole
                    // track.
                    JSONArray pts = t.getJSONArray("points");
                    for (int j = 0; j < pts.length(); j++) {
                        // Per-point try: a point that is not an object, or that lacks latitude or
                        // longitude, is logged and left out, and the remaining points are still
                        // added in order.
                        try {
                            Point point = new Point();
                            JSONObject p = (JSONObject) pts.get(j);
                            point.id = p.optLong("id");
                            point.name = obtainString(p, "name");
                            point.description = obtainString(p, "description");
                            // A missing launch type defaults to "manual" and a missing launch
                            // distance to 0.
                            point.launchType = p.optString("launchType", "manual");
                            point.launchDistance = p.optInt("launchDistance", 0);
                            // Integer flags become booleans by > 0: "active": 1 gives true, while
                            // 0, a negative value or an absent key gives false. The same rule is
                            // used for synced, autoplay and testMode below.
                            point.enabled = p.optInt("active", 0) > 0;
                            point.location = new LatLng(p.getDouble("latitude"), p.getDouble("longitude"));

                            if (p.has("markerFile") && !p.isNull("markerFile")) {
                                Marker marker = new Marker();
                                marker.image = p.getString("markerFile");
                                // A marker is built only when markerFile is present; its anchor
                                // falls back to x 0.5 and y 1 when the anchor keys are absent.
                                marker.anchor = new PointF((float) p.optDouble("markerAnchorX", 0.5f), (float) p.optDouble("markerAnchorY", 1));
                                point.marker = marker;
                            }

                            point.icon = obtainString(p, "iconFile");
                            point.enabled = p.optInt("active", 0) > 0;

                            // The id falls back to 0 here, although a newly constructed
                            // Information starts at -1.
                            if (p.has("information") && !p.isNull("information")) {
                                JSONObject info = p.getJSONObject("information");
                                Information information = new Information();
                                information.id = info.optLong("id", 0);
                                information.text = obtainString(info, "text");
                                information.sound = obtainString(info, "sound");
                                information.video = obtainString(info, "video");
                                information.synced = info.optInt("synced", 0) > 0;
                                information.autoplay = info.optInt("autoplay", 0) > 0;

                                // A "pictures" value that is not an array is ignored. Each picture
                                // is parsed in its own try, so one malformed entry does not
                                // discard the information block; order and time fall back to -1.
                                if (info.has("pictures")) {
                                    JSONArray pictures = info.optJSONArray("pictures");
                                    if (pictures != null) {
                                        for (int k = 0; k < pictures.length(); k++) {
                                            try {
                                                Picture picture = new Picture();
                                                JSONObject pic = (JSONObject) pictures.get(k);
                                                picture.file = obtainString(pic, "file");
                                                picture.order = pic.optInt("order", -1);
                                                picture.time = pic.optInt("time", -1);
                                                picture.caption = obtainString(pic, "caption");
                                                picture.credits = obtainString(pic, "credits");
                                                information.pictures.add(picture);
                                            } catch (Exception e) {
                                                LOGE(TAG, "error occurred parsing pictures data", e);
                                            }
                                        }
                                    }
                                }

                                point.information = information;
                            }

                            // Zones follow the same pattern one level deeper. Each zone gets its
                            // own try, and its optional information is built exactly like a
                            // point's, including per-picture error handling.
                            if (p.has("photosphere") && !p.isNull("photosphere")) {
                                JSONObject photo = p.getJSONObject("photosphere");
                                Photosphere photosphere = new Photosphere();
                                photosphere.id = photo.optLong("id", 0);
                                photosphere.picture = obtainString(photo, "picture");
                                photosphere.sound = obtainString(photo, "sound");
                                photosphere.testMode = photo.optInt("testMode", 0) > 0;
                                photosphere.orientation = photo.optInt("orientation", 0);

                                if (photo.has("zones")) {
                                    JSONArray zones = photo.optJSONArray("zones");
                                    if (zones != null) {
                                        for (int l = 0; l < zones.length(); l++) {
                                            try {
                                                PhotosphereZone zone = new PhotosphereZone();
                                                JSONObject z = (JSONObject) zones.get(l);
                                                zone.id = z.optLong("id", 0);
                                                zone.name = obtainString(z, "name");
                                                zone.x = (float) z.optDouble("x", 0);
                                                zone.y = (float) z.optDouble("y", 0);
                                                zone.z = (float) z.optDouble("z", 0);
                                                zone.radius = (float) z.optDouble("radius", 0);

                                                if (z.has("information") && !z.isNull("information")) {
                                                    JSONObject zn = z.getJSONObject("information");
                                                    Information zinfo = new Information();
                                                    zinfo.id = zn.optLong("id", 0);
                                                    zinfo.text = obtainString(zn, "text");
                                                    zinfo.sound = obtainString(zn, "sound");
                                                    zinfo.video = obtainString(zn, "video");
                                                    zinfo.synced = zn.optInt("synced", 0) > 0;
                                                    zinfo.autoplay = zn.optInt("autoplay", 0) > 0;

                                                    if (zn.has("pictures")) {
                                                        JSONArray zpictures = zn.optJSONArray("pictures");
                                                        if (zpictures != null) {
                                                            for (int k = 0; k < zpictures.length(); k++) {
                                                                try {
                                                                    Picture picture = new Picture();
                                                                    JSONObject pic = (JSONObject) zpictures.get(k);
                                                                    picture.file = obtainString(pic, "file");
                                                                    picture.order = pic.optInt("order", -1);
                                                                    picture.time = pic.optInt("time", -1);
                                                                    picture.caption = obtainString(pic, "caption");
                                                                    picture.credits = obtainString(pic, "credits");
                                                                    zinfo.pictures.add(picture);
                                                                } catch (Exception e) {
                                                                    LOGE(TAG, "error occurred parsing pictures data", e);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    zone.information = zinfo;
                                                }
                                                // Reached only if the zone parsed without an
                                                // uncaught error; otherwise just this zone is logged
                                                // and skipped.
                                                photosphere.zones.add(zone);
                                            } catch (Exception e) {
                                                LOGE(TAG, "error occurred parsing zone data", e);
                                            }
                                        }
                                    }
                                }
                                point.photosphere = photosphere;
                            }

                            // The point is appended only after all its optional parts parsed. A
                            // failure outside the per-picture and per-zone catches therefore
                            // removes the whole point.
                            track.points.add(point);
                        } catch (Exception e) {
                            LOGE(TAG, "error occurred parsing json data", e);
                        }
                    }
                    // Reached only when nothing above threw past the inner catches, so the
                    // returned list holds only fully built tracks, in source order.
                    tracks.add(track);
                } catch (Exception e) {
                    LOGE(TAG, "error occurred parsing json data", e);
                }
            }
        }

        return tracks;
    }

    /**
     * isNull is true both for an absent key and for JSON null, so either gives null rather than
     * the text "null"; other values come back from optString in string form.
     */
    private static String obtainString(JSONObject o, String name) {
        return !o.isNull(name) ? o.optString(name, null) : null;
    }

    /**
     * Each accessor opens the same private "TrackData" file, and each read returns the given
     * default when the key is absent.
     */
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TrackData", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so
     * later reads in this process see the new value without waiting.
     */
    public static void setString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TrackData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TrackData", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TrackData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TrackData", Context.MODE_PRIVATE);
        return sharedPreferences.getLong(key, defaultValue);
    }

    public static void setLong(Context context, String key, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("TrackData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(key, value).apply();
    }

    /**
     * Clears the cached track as well as every key in "TrackData", the data version included.
     * Afterwards needReset reports true, and getTrack and getTracks return null until new data is
     * stored.
     */
    public static void reset(Context context) {
        track = null;
        SharedPreferences sharedPreferences = context.getSharedPreferences("TrackData", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }
}
