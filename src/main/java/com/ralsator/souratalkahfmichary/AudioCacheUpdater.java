package com.ralsator.souratalkahfmichary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one saved in
 * the files dir, else a new one) and saves that map. It answers SAVED or ERROR with the request's
 * extras. It is started with startForegroundService, so it goes foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this, R.string.updating_audio_cache));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.KEY");
        String path = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.PATH");
        boolean saved;
        try {
            // Lookup order: the registered map, then the saved file, then a new map.
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
                // Registered so that later requests for this name reuse the same map.
                AudioCacheService.putCacheMap(filename, cacheMap);
            }
            // Only the name is kept, and getFilePath rebuilds the path from the cache directory,
            // so PATH has to lie in that directory. Adding a new key can drop the oldest item and
            // delete its file.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, cacheMap);
        } catch (IOException | IllegalArgumentException e) {
            saved = false;
        }

        Intent reply = new Intent("com.ralsator.souratalkahfmichary.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, including AUDIO_CACHE_FILENAME, KEY and PATH, is sent back.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
