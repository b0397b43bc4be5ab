package com.ralsator.souratalkahfmichary;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from themes. A colour that a theme does not give is -1 and a
 * resource it does not give is 0.
 */
public class ThemeUtils {
    /** The resource that an attribute of the context's theme names. */
    public static int getThemeResourceId(Context context, int attr) {
        return getResourceId(context.getTheme(), attr);
    }

    /** The resource that an attribute of the theme names. */
    public static int getResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource. An attribute the theme lacks
        // gives 0.
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The theme of the app's activity whose class name is given relative to the app's package;
     * the app's theme when the manifest does not list that activity.
     */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        // Kept when the activity lookup below throws.
        int themeResId = context.getApplicationInfo().theme;
        try {
            // getThemeResource gives the activity's own theme, or the application's when the
            // activity sets none.
            themeResId = context.getPackageManager().getActivityInfo(
                    new ComponentName(context.getPackageName(), context.getPackageName() + "." + className), 0)
                    .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // not an activity of the app: the app's theme
        }
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace any already in the theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The window background colour of a theme. */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorBackground});
        // -1 is also opaque white (0xFFFFFFFF), so a white background reads the same as a missing
        // one.
        int color = values.getColor(0, -1);
        // Returns the array to its pool; it must not be read after this.
        values.recycle();
        return color;
    }

    /** The context under a theme. */
    public static Context obtainThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getThemeColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour that an attribute of the context's theme names. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // As above, -1 is also opaque white.
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** Text and icon colour that reads well on the background colour: dark on light, light on dark. */
    public static int getContrastColor(int backgroundColor) {
        // Weighted sum in thousandths, range 0 to 255. Pure red gives 299 * 255 / 1000 = 76, so
        // its contrast colour is light.
        int luminance = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor)
                + 114 * Color.blue(backgroundColor)) / 1000;
        // Alpha 0xDE is 222 of 255, about 87% opacity. A luminance of exactly 128 still gives
        // light.
        return luminance > 128 ? 0xDE000000 : 0xDEFFFFFF;
    }

    /** The contrast colour greyed out: 38% of it over the background colour. */
    public static int getSecondaryContrastColor(int backgroundColor, int contrastColor) {
        // The share scales with the contrast colour's alpha: for 0xDE it is 0.38 * 222 / 255 ≈
        // 0.33.
        float share = 0.38f * Color.alpha(contrastColor) / 255;
        // The result is always opaque; the background's alpha is dropped.
        return Color.rgb(mix(Color.red(backgroundColor), Color.red(contrastColor), share),
                mix(Color.green(backgroundColor), Color.green(contrastColor), share),
                mix(Color.blue(backgroundColor), Color.blue(contrastColor), share));
    }

    private static int mix(int from, int to, float share) {
        // Linear blend, rounded: from 255 towards 0 with share 0.33 gives 171.
        return Math.round(from + (to - from) * share);
    }
}
