package com.ralsator.souratalkahfmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's files dir under the given file name, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
        String result = "LOADED";
        try {
            // A read that fails partway throws before putCacheMap, so no map is registered then.
            AudioCacheService.putCacheMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        // Example action:
        // "com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralsator.souratalkahfmichary.extra.FILENAME", filename);
        // Passed back as it was sent, or false when it was absent.
        reply.putExtra("com.ralsator.souratalkahfmichary.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads the map saved in the files dir under the file name.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Because reading goes through add, only the newest items up to the capacity are kept,
            // and the files of dropped items are deleted.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            cacheMap.read(in);
            return cacheMap;
        }
    }
}
