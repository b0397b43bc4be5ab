package com.ralsator.souratalkahfmichary;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's screens by class name.
 */
public class NavigationHelper {
    /** Starts the activity whose class name is given relative to the app's package. */
    public static void openActivity(Activity activity, String className) {
        // A className of "Foo" opens <package>.Foo. A class not declared as an activity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + className));
    }
}
