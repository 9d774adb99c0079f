/*
 * Reads and writes booleans in the app's default SharedPreferences. Every method first fetches
 * that one shared store through getPreferences, so values set here are seen by any other code
 * using the default preferences. Two settings have named getters that return false while unset,
 * resetHelps removes two help keys, and the register/unregister pair lets a caller follow changes
 * to any key.
 */
package net.melvirix.android.explorrando.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * User settings and help flags, kept in the default SharedPreferences (DataUtils.reset does not
 * clear them).
 */
public class PrefUtils {
    /**
     * Keys of the two settings read by the named getters below.
     */
    private static final String PREF_LIMIT_USER_ACTIONS = "pref_limit_user_actions";
    private static final String PREF_LAUNCH_AT_BOOT = "pref_launch_at_boot";

    private PrefUtils() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getBoolean straight after already sees the new value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean areUserActionsLimited(Context context) {
        return getBoolean(context, PREF_LIMIT_USER_ACTIONS, false);
    }

    public static boolean isLaunchAtBootEnabled(Context context) {
        return getBoolean(context, PREF_LAUNCH_AT_BOOT, false);
    }

    /** Clears the help flags so the help tours show again. */
    public static void resetHelps(Context context) {
        // Only these two keys are removed; every other setting keeps its value.
        getPreferences(context).edit()
                .remove("pref_map_help_shown")
                .remove("pref_track_list_help_shown")
                .apply();
    }

    public static void registerOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners weakly, so the caller must keep its own reference or
        // the callbacks can stop arriving.
        getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
