package com.ralsator.souratalkahfmichary;

import android.content.Context;

/**
 * One entry of the download cache: the item's state, the name of its file in the cache directory,
 * its play position and whether its file is kept (available).
 */
public class CacheItem {

    /**
     * Each state carries the string resource of its display text, read in the caller's context.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    public CacheState state = CacheState.NONE;
    /**
     * An empty name rather than null until a file is assigned.
     */
    public String fileName = "";
    public int progress;
    public boolean available;

    /**
     * A fresh item in state NONE, with no file name, no progress and not available.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The copy shares no mutable state with this item, so changing its fields leaves this item as
     * it is.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        item.available = available;
        return item;
    }
}
