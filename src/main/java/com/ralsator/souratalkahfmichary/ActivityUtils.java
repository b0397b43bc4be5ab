package com.ralsator.souratalkahfmichary;

import android.content.Context;

/**
 * Labels for the app's screens.
 */
public class ActivityUtils {
    /** The one-based position of a screen in the dashboard's list; "" for a screen not listed (-1). */
    public static String getIndexLabel(Context context, int index) {
        // Example: index 0 gives "1"; any negative index gives an empty label.
        return index < 0 ? "" : String.valueOf(index + 1);
    }
}
