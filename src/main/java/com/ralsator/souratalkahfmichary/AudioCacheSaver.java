package com.ralsator.souratalkahfmichary;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under the given file name (AudioCacheService.findCacheMap) to
 * the app's files dir under that name, and answers SAVED or ERROR with the FILENAME. It is started
 * with startForegroundService, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run in onCreate, because a service started with startForegroundService has to call
        // startForeground soon after, or the system raises an error.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this, R.string.saving_audio_cache));
    }

    /**
     * The notification of a cache helper, on the channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context, int titleId) {
        // On Android 8 and later the notification shows only once the "audio_cache" channel
        // exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
        // A name that is not registered answers ERROR without touching the saved file.
        boolean saved = cacheMap != null && save(this, filename, cacheMap);

        Intent reply = new Intent("com.ralsator.souratalkahfmichary.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralsator.souratalkahfmichary.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Writes the map to the files dir under the file name; false when it cannot be written.
     */
    static boolean save(Context context, String filename, AudioCacheMap cacheMap) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, MODE_PRIVATE)))) {
            cacheMap.write(out);
            return true;
        } catch (IOException e) {
            // Failures to open, to write, and to close all end here.
            return false;
        }
    }
}
