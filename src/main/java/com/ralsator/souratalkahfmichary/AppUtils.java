package com.ralsator.souratalkahfmichary;

import android.content.Context;

/**
 * The app's title for texts such as a share.
 */
public class AppUtils {

    /** The resource of the app's label, as the manifest gives it. */
    public static int getDefaultTitleResId(Context context) {
        // 0 when the manifest's label is plain text rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the title resource, or the app's label when there is none. */
    public static String getTitle(Context context, int titleResId) {
        // Ids of 0 or less fall back to the label loaded through the package manager.
        return titleResId > 0 ? context.getString(titleResId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
