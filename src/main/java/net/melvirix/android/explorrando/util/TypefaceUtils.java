/*
 * Loads three custom fonts from the app's assets on first request and keeps them in static fields
 * for all later callers. setTypeface maps a Typeface style constant to one of them and applies it
 * to a TextView. Each getter logs a warning and returns null when its font can't be created.
 */
package net.melvirix.android.explorrando.util;

import static net.melvirix.android.explorrando.util.LogUtils.LOGW;
import static net.melvirix.android.explorrando.util.LogUtils.makeLogTag;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceUtils {
    public static final String TAG = makeLogTag(TypefaceUtils.class);

    private static Typeface sChampagneLimousinesThick;
    private static Typeface sChampagneLimousinesThickBold;
    private static Typeface sChampagneLimousinesRegular;

    /**
     * Each flag is set only after its font loads, so a failed load leaves it false and the next
     * call tries the asset again rather than caching the failure.
     */
    private static boolean sIsChampagneLimousinesThickLoaded = false;
    private static boolean sIsChampagneLimousinesThickBoldLoaded = false;
    private static boolean sIsChampagneLimousinesRegularLoaded = false;

    public static Typeface getChampagneLimousinesThickBoldTypeface(Context context) {
        try {
            if (!sIsChampagneLimousinesThickBoldLoaded) {
                sChampagneLimousinesThickBold = Typeface.createFromAsset(context.getAssets(),
                        "fonts/champagne_limousines_thick_bold.ttf");
                sIsChampagneLimousinesThickBoldLoaded = true;
            }
            return sChampagneLimousinesThickBold;
        } catch (RuntimeException e) {
            LOGW("TypefaceUtil", "Failed to create /assets/fonts/champagne_limousines_thick_bold.ttf");
            return null;
        }
    }

    public static Typeface getChampagneLimousinesThickTypeface(Context context) {
        try {
            if (!sIsChampagneLimousinesThickLoaded) {
                sChampagneLimousinesThick = Typeface.createFromAsset(context.getAssets(),
                        "fonts/champagne_limousines_thick.ttf");
                sIsChampagneLimousinesThickLoaded = true;
            }
            return sChampagneLimousinesThick;
        } catch (RuntimeException e) {
            LOGW("TypefaceUtil", "Failed to create /assets/fonts/champagne_limousines_thick.ttf");
            return null;
        }
    }

    public static Typeface getChampagneLimousinesRegularTypeface(Context context) {
        try {
            if (!sIsChampagneLimousinesRegularLoaded) {
                sChampagneLimousinesRegular = Typeface.createFromAsset(context.getAssets(),
                        "fonts/champagne_limousines.ttf");
                sIsChampagneLimousinesRegularLoaded = true;
            }
            return sChampagneLimousinesRegular;
        } catch (RuntimeException e) {
            LOGW("TypefaceUtil", "Failed to create /assets/fonts/champagne_limousines.ttf");
            return null;
        }
    }

    public static void setTypeface(Context context, TextView textview, int font) {
        Typeface typeface;

        // Only BOLD and ITALIC get their own font. Any other value, including NORMAL and
        // BOLD_ITALIC, falls to the regular font, and ITALIC selects the thick non-bold face.
        switch (font) {
            case Typeface.BOLD:
                typeface = getChampagneLimousinesThickBoldTypeface(context);
                break;
            case Typeface.ITALIC:
                typeface = getChampagneLimousinesThickTypeface(context);
                break;
            default:
                typeface = getChampagneLimousinesRegularTypeface(context);
                break;
        }
        // typeface may be null here if loading the font failed.
        textview.setTypeface(typeface);
    }
}
