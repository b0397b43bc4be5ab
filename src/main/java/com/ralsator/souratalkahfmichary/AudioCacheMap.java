package com.ralsator.souratalkahfmichary;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's items by URI, in the order they were added. Every method is synchronized
 * because the loader, saver and updater reach maps from their worker threads; the status listener
 * is told outside the lock. Past the capacity the oldest item is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told when a cached file is deleted because its item was dropped.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0 drops any item the moment it is added, so this map always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheController.StatusListener statusListener;
    FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order makes the first key the oldest, which add drops first. Putting an existing
     * key again keeps its old position.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The files live in the "audio_cache" folder of the app's files dir. The map has no Context of
     * its own (see NetworkUtils.getApplicationContext).
     */
    public String getCacheDirectory() {
        return new File(NetworkUtils.getApplicationContext().getFilesDir(), "audio_cache").getPath();
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.available;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    /**
     * A copy, so the caller reads a steady item.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty(), never null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of the item's file, or "" while the item has no file name.
     */
    public String getFilePath(String key) {
        String fileName = getFileName(key);
        // Example: file name "a.mp3" gives <files dir>/audio_cache/a.mp3.
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    /**
     * A name for the URI's file that no item uses and no file in the cache directory has yet: the
     * URI's own file name, with "-1", "-2", ... before the extension when it is taken.
     */
    public synchronized String createFileName(String key) {
        // Guessed from the URI alone, with no Content-Disposition and no MIME type.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as ".mp3", whole as the stem.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getCacheDirectory();
        // Example: if "ep.mp3" is taken, the next tries are "ep-1.mp3", then "ep-2.mp3". The first
        // free name wins.
        for (int i = 1; isNameTaken(directory, name); i++)
            name = stem + "-" + i + extension;
        return name;
    }

    /**
     * Runs under createFileName's lock.
     */
    private boolean isNameTaken(String directory, String name) {
        for (CacheItem item : items.values())
            if (name.equals(item.fileName))
                return true;
        // The disk is checked as well, so a file that no item of this map names is not
        // overwritten.
        return new File(directory, name).exists();
    }

    /**
     * Each setter changes the item under the lock and tells the listener after releasing it, so a
     * listener may call back into the map. Setting anything on an unknown key adds an item, and
     * that can drop the oldest one.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            getOrAdd(key).state = state;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            getOrAdd(key).progress = progress;
        }
        changed(key);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            item.progress = progress;
            item.state = state;
        }
        changed(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            getOrAdd(key).available = downloaded;
        }
        changed(key);
    }

    public void setFileName(String key, String fileName) {
        synchronized (this) {
            getOrAdd(key).fileName = fileName;
        }
        changed(key);
    }

    /**
     * Takes in every item of the other map; an item of the other map replaces one under the same
     * URI here.
     */
    public void merge(AudioCacheMap other) {
        // entries() snapshots the other map under its own lock, and each add then takes only this
        // map's lock, so the two locks are never held together. The copies keep the two maps from
        // sharing items.
        for (Map.Entry<String, CacheItem> entry : other.entries())
            add(entry.getKey(), entry.getValue().copy());
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
    }

    /**
     * Callers hold the lock. New items go through add so that the capacity still holds.
     */
    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null)
            add(key, item = new CacheItem());
        return item;
    }

    /**
     * Adds the item and drops the oldest ones past the capacity, deleting their files.
     */
    private synchronized void add(String key, CacheItem item) {
        items.put(key, item);
        // Example: with capacity 2 holding a and b, adding c drops a. At capacity 0 even the new
        // item is dropped.
        while (items.size() > capacity) {
            String oldestKey = items.keySet().iterator().next();
            // The path is taken before remove, because getFilePath looks the file name up by key.
            String path = getFilePath(oldestKey);
            items.remove(oldestKey);
            // The file is deleted, and the delete listener told, while the lock is still held.
            if (path.length() > 0 && new File(path).exists()) {
                boolean success = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(oldestKey, path, success);
            }
        }
    }

    private void changed(String key) {
        // Copied to a local so a listener cleared by another thread is not called after the null
        // check. getStatus takes the lock again, so the state it reports may already be newer than
        // the one just set.
        CacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, getStatus(key));
    }

    /**
     * The saved form: the number of items, then each item's URI, state name, file name, progress
     * and available flag.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF takes at most 65535 encoded bytes per string; a longer URI or file name makes
        // write throw UTFDataFormatException.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
            out.writeBoolean(item.available);
        }
    }

    /**
     * Fields are read in the order write wrote them. An unknown state name throws
     * IllegalArgumentException and a short file throws EOFException; items read before the failure
     * stay in the map.
     */
    synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            item.available = in.readBoolean();
            add(key, item);
        }
    }
}
