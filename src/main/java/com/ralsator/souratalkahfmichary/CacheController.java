package com.ralsator.souratalkahfmichary;

/**
 * What a holder of the download cache answers about an item, by its URI.
 */
public interface CacheController {

    /**
     * Told of each change of an item of the cache.
     */
    interface StatusListener {
        /**
         * Called with the item's key and the state it has just taken.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem.CacheState getStatus(String key);

    /**
     * The progress value the cache keeps for the item with this key.
     */
    int getProgress(String key);
}
