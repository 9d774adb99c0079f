/*
 * Thin static wrappers that pass each log level, with or without a throwable, straight to
 * android.util.Log. makeLogTag is called once per class by other helpers to build their constant
 * tag from the class's simple name.
 */
package net.melvirix.android.explorrando.util;

import android.util.Log;

/**
 * Logging helpers over android.util.Log.
 */
public class LogUtils {
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /** Tags longer than 23 characters are cut, as android.util.Log refuses them on older systems. */
    public static String makeLogTag(Class cls) {
        String tag = cls.getSimpleName();
        // For example, a 30-character simple name keeps only its first 23 characters, while names
        // of 23 or fewer pass through unchanged.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGD(String tag, String message, Throwable cause) {
        Log.d(tag, message, cause);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGI(String tag, String message, Throwable cause) {
        Log.i(tag, message, cause);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGW(String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
