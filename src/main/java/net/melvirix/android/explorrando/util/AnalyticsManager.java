/*
 * A static-only helper whose sendEvent joins category, action and label with " / " and writes the
 * result to the log at info level under this class's tag.
 */
package net.melvirix.android.explorrando.util;

import static net.melvirix.android.explorrando.util.LogUtils.LOGI;
import static net.melvirix.android.explorrando.util.LogUtils.makeLogTag;

/**
 * There is no analytics service: events are only logged.
 */
public class AnalyticsManager {
    private static final String TAG = makeLogTag(AnalyticsManager.class);

    /**
     * Private, so the class is used only through its static method.
     */
    private AnalyticsManager() {
    }

    public static void sendEvent(String category, String action, String label) {
        LOGI(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
