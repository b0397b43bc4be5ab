/*
 * Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
 */
package com.ralsator.souratalkahfmichary;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
