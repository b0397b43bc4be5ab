package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the download cache.
 */
public class NetworkUtils {

    /**
     * The callers pass no Context (and AudioCacheMap is built before its service has one), so the
     * process's Application is taken from ActivityThread.currentApplication(), which the system
     * sets before it creates any component of the app.
     */
    static Context getApplicationContext() {
        try {
            // A reflective failure becomes an IllegalStateException, so callers deal with no
            // checked exception.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active; every check below treats that as false.
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // Available does not mean connected; isConnected is the stricter check.
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a connected Wi-Fi network counts; every other type gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
