/*
 * Runs an audio download cache as a bound and started service: each named cache file has an
 * AudioCacheMap, the one for currentFile answers lookups, and a static registry holds maps by name
 * across instances. Requests go by intent to downloader, loader, saver and updater services, and
 * four receivers turn their local broadcasts into map updates and AudioCache broadcasts.
 * savingFile and loadingFile name the save and load in flight, dropping duplicates and stale
 * results; lastChangeTime versus lastSaveTime decides whether a save is due. Each started download
 * raises foregroundCount, each end of a pending one lowers it, and at zero changes are saved and
 * the foreground ends.
 */
package com.ralsator.souratalkahfmichary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsator.souratalkahfmichary.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service
	implements CacheController
{

    /**
     * Fires for every status change in the current map. It stamps lastChangeTime so the next
     * saveIfChanged writes the map, sends STATUS_CHANGE with the key and state, then forwards to
     * externalListener when one is set. It sends through broadcastManager, so it relies on
     * onCreate having run.
     */
    private CacheController.StatusListener statusListener =
            new CacheController.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name; CacheState.valueOf turns it back into the enum.
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.STATUS", state.name());
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if(externalListener != null)
                externalListener.onStatusChanged(key, state);
        }
    };

    /**
     * Called back by the cache map it is handed to once a file removal ends: success becomes a
     * DELETED broadcast with key and path, failure an ERROR broadcast whose message names the
     * path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener =
            new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public final void onFileDeleted(
                String key,
                String path,
                boolean success
        ) {
            if(success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Optional second receiver of status changes, called after the local broadcast; while null
     * only the broadcast is sent.
     */
    private CacheController.StatusListener externalListener;

    /**
     * Field initializers run in textual order, so deleteListener above is already assigned when it
     * is passed here; the status listener is attached later in onCreate.
     */
    private AudioCacheMap cacheMap =
            new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Names the cache file whose map is current; empty means none chosen yet, which makes
     * setCurrentFile merge the existing entries into the first file it switches to.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends; the saver receiver starts it, and startLoader
     * clears it when it loads that name.
     */
    private String pendingFile = "";
    /**
     * Names the save in flight, or empty: startSaver drops a request for the same name and the
     * saver receiver acts only on results naming it. Null until onCreate sets it.
     */
    private String savingFile;
    /**
     * Names the normal load in flight, or empty, with the same drop rule in startLoader and the
     * loader receiver. Null until onCreate sets it.
     */
    private String loadingFile;

    /**
     * Process-wide registry from cache file name to its map, created on the first putCacheMap and
     * shared by every instance of the service; startSaver, switchToFile and the merge path of the
     * loader receiver read or write it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Millisecond stamps compared by hasUnsavedChanges; both start at 0, so nothing counts as
     * unsaved until the first status change or load.
     */
    private long lastChangeTime;
    /**
     * Set when the saver reports SAVED for savingFile, that is when the result arrives rather than
     * when the save began.
     */
    private long lastSaveTime;

    /**
     * Capacity given to every AudioCacheMap created in this class.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Receivers for the four helper services' local broadcasts, registered in onCreate and
     * unregistered in onDestroy; null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Lazily builds one builder on the audio_cache channel created in onCreate and reuses it for
     * the foreground notification and every progress update, so content text set by one caller
     * stays in later builds. Only-alert-once keeps repeated updates silent and ongoing keeps the
     * notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache"
                    )
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Downloads put in the foreground and not yet seen to end, clamped at 0 on the way down.
     * Example: two downloads give 2; the first DOWNLOADED gives 1 and keeps the notification; the
     * second gives 0, saves if changed and leaves the foreground.
     */
    private int foregroundCount;

    /**
     * Counts one more download and posts the notification under the one download id, so a second
     * call replaces its content instead of adding another notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Keys whose end event releases a foreground slot; set back to null when emptied, so
     * isDownloadPending short-circuits on the null check.
     */
    private Set<String> pendingDownloads;

    /**
     * Each bind gets a new binder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Set in onCreate; LocalBroadcastManager keeps every send and receive of this class inside the
     * app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Creates the notification channel, makes sure a usable current map exists with the status
     * listener attached, and registers one receiver per helper service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. IMPORTANCE_LOW posts without sound, and the id here
        // must match the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            importance
                        );

            // The notification stays hidden on the lock screen and shows no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so this only replaces a null or EMPTY one;
        // the status listener is attached here, after broadcastManager is set, so every status
        // event can be sent.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
        cacheMap.statusListener = statusListener;

        // Each filter lists one helper's result actions plus the default category, and the
        // receiver then switches on the action.
        if(downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralsator.souratalkahfmichary.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralsator.souratalkahfmichary.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralsator.souratalkahfmichary.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile become empty only once the receiver that clears them
                // is listening.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralsator.souratalkahfmichary.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralsator.souratalkahfmichary.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralsator.souratalkahfmichary.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches the start actions and expects a non-null intent with an action. START_NOT_STICKY
     * tells the system not to recreate the service after it is killed while no starts are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.ralsator.souratalkahfmichary.AudioCache.action.START")) {
        } else

        if(action.equals("com.ralsator.souratalkahfmichary.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current map is saved under currentFile; with
            // ONLY_IF_CHANGED set the save is skipped unless hasUnsavedChanges. Whatever name is
            // used, the map written is the current one.
            String filename =
                    intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            if(!intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges())
                saveFile(filename);
        } else

        if(action.equals("com.ralsator.souratalkahfmichary.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFile; startLoader then drops empty names and a name already
            // loading.
            String filename =
                    intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");

            if((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            startLoader(filename);
        } else

        if(action.equals("com.ralsator.souratalkahfmichary.AudioCache.action.SET_ITEM")) {
        } else

        if(action.equals("com.ralsator.souratalkahfmichary.AudioCache.action.DOWNLOAD")) {
            // Forwards overwrite, autoplay and the optional PendingIntent to startDownload; its
            // boolean result is dropped.
            startDownload(
                intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI"),
                intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY_INTENT")
            );
        } else

        if(action.equals("com.ralsator.souratalkahfmichary.AudioCache.action.DELETE")) {
            // Removes the cached file for the FROM_URI key, if the current map reports it
            // available.
            deleteCachedFile(intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading; the result
     * comes back to AudioCacheLoaderReceiver, which clears loadingFile. A matching pendingFile is
     * cleared because the load it waited for is now under way.
     */
    final void startLoader(String filename) {
        if(filename != null && filename.length() > 0 &&
                !filename.equals(loadingFile)
        ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.FILENAME", filename);
            // Set before startService so a second request for the same name made meanwhile is
            // dropped.
            loadingFile = filename;

            startService(intent);
            if(filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Starts AudioCacheSaver for the given map under a non-empty name unless a save of that name
     * is in flight. The intent carries only the name, so the map is first placed in the static
     * registry under it. ContextCompat uses startForegroundService on API 26 and later,
     * startService before.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFile)
        ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.FILENAME", filename);
            savingFile = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A file with no map in the registry gets a fresh map at once and a background load; with
     * merge set the fresh map holds the entries of the map being replaced. That map is registered
     * first so the LOADED result can find it. A known map is reused and takes over this service's
     * listeners, and with merge set it absorbs the map being replaced.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = findCacheMap(filename);
        if(cacheMap == null) {
            AudioCacheMap previous = this.cacheMap;
            this.cacheMap =
                    new AudioCacheMap(getCacheCapacity(), deleteListener);
            this.cacheMap.statusListener = statusListener;
            if(merge && previous != null)
                this.cacheMap.merge(previous);

            putCacheMap(filename, this.cacheMap);

            // The loader answers later through LOADED; if the name is still current by then, that
            // branch calls switchToFile again and now finds the map registered just above.
            startLoader(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            if(merge && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.merge(this.cacheMap);

            this.cacheMap = cacheMap;
        }

        // Set last on both paths, so a LOADED result for this name is handled as the current
        // file's.
        this.currentFile = filename;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name was
     * never registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        return (filename != null && filename.length() > 0 &&
                cacheMaps != null) ?
            cacheMaps.get(filename) :
            null;
    }

    /**
     * ConcurrentHashMap takes no null values, so a null map removes the entry instead; null or
     * empty names change nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag markFileNotFound stores in the AudioCacheService preferences under notfound_
     * plus the name; null or empty names read false.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean result = false;
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }

        return result;
    }

    /**
     * Records that a cache file must not be requested for merging again. apply updates the
     * in-memory preferences at once and writes to disk in the background, so an isMarkedNotFound
     * call right after already sees true.
     */
    private static void markFileNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Unregisters every receiver first, so later helper results reach no one, then starts a last
     * save if anything changed; that save must come before the map is nulled, since startSaver
     * needs the map. Listeners are detached so a map kept in the static registry no longer calls
     * into this instance.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With the map null, every getter below returns its fallback value.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Handles FileDownloader events. AUDIO_CACHE_FILENAME holds currentFile as it was when
     * startDownload ran, so isCurrent tells whether the download still belongs to the map in use;
     * otherwise an event still updates the current map when that map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename =
                    intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while a was current and reported after setCurrentFile(b)
            // has isCurrent false; unless b's map holds the key, only the slot release and the
            // updater hand-off act on it.
            boolean isCurrent =
                    filename != null && filename.equals(AudioCacheService.this.currentFile);

            if("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isInCache(fromUri))
                ) {
                    String toPath =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

                    // The key is added to the pending set here as well; the set ignores a
                    // duplicate from startDownload.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isInCache(fromUri)) {
                        String toPath =
                                intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.
                                    getParcelableExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // CanceledException means the PendingIntent's target no longer
                                // accepts it, and autoplay is then skipped.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, which would otherwise make it false for
                        // every non-current key.
                        boolean isPending =
                                isCurrent || isDownloadPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only a download holding a slot lowers the count. At zero the clamp stops
                        // extra events from driving it negative, changes are saved, and
                        // stopForeground(true) also removes the notification.
                        if (isPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH");

                        // The updater needs the target cache file name, key and path; an intent
                        // without AUDIO_CACHE_FILENAME starts nothing here.
                        if(filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0
                        ) {
                            Intent updater =
                                    new Intent(
                                            "com.ralsator.souratalkahfmichary.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                        );
                            // All downloader extras are copied, so AUTOPLAY and AUTOPLAY_INTENT
                            // travel with the request; the updater receiver reads the same extras
                            // from its SAVED broadcast.
                            if(intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra("com.ralsator.souratalkahfmichary.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.ralsator.souratalkahfmichary.extra.KEY", fromUri);
                            updater.putExtra("com.ralsator.souratalkahfmichary.extra.PATH", toPath);

                            // Started as a foreground service on API 26 and later, like the saver.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updater
                                );
                        }
                    }
                }
            }

            // Updates the shared notification in place. The content text is the last path segment,
            // split on / or else on \\: /x/cache/abc.mp3 gives abc.mp3, a path with neither
            // separator is shown whole, and a null path gives empty text. The byte counts are cast
            // to int for setProgress.
            if("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isInCache(fromUri))
                ) {
                    long progress =
                            intent.getLongExtra("com.ralsator.souratalkahfmichary.extra.PROGRESS_BYTES", 0);
                    long total =
                            intent.getLongExtra("com.ralsator.souratalkahfmichary.extra.TOTAL_BYTES", 0);
                    String toPath =
                            intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH");

                    String displayName = "";
                    if(toPath != null) {
                        displayName = toPath;
                        int pos = displayName.lastIndexOf('/');
                        if(pos < 0)
                            pos = displayName.lastIndexOf('\\');
                        if(pos >= 0)
                            displayName = displayName.substring(pos + 1);
                    }

                    Notification notification =
                            getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // Posted under the foreground notification's id, so it replaces that
                    // notification rather than adding one; the builder keeps this text until the
                    // next startDownload resets it to empty.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                        );
                }
            }

            // A cancel marks the entry CANCELLED when the current map is involved and sends no
            // AudioCache broadcast.
            if("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.isInCache(fromUri))
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                    // A download still pending releases its slot, even after a switch to another
                    // cache file.
                    if (isCurrent || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cacheMap.isInCache(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.ERROR);

                        String errorMessage =
                                intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.ERROR_MESSAGE");
                        // A message from the downloader is sent with the URI in FILE. Without one
                        // the generic error with an empty FILE is sent.
                        if(errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromUri, errorMessage);
                        else
                            broadcastError();
                    }

                    // The slot release mirrors CANCELLED and also runs when the current map no
                    // longer holds the key.
                    if (isCurrent || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED sends
     * the autoplay intent when asked and then a DOWNLOADED broadcast; CANCELLED and ERROR only
     * release a foreground slot and broadcast nothing. None of the branches change the current
     * map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.ralsator.souratalkahfmichary.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath =
                            intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.PATH");

                    if (intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.
                                getParcelableExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The pending check decides only whether a slot is released; DOWNLOADED goes
                    // out either way.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(fromUri, toPath);
                }
            }

            if("com.ralsator.souratalkahfmichary.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 &&
                        isDownloadPending(fromUri)
                ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if("com.ralsator.souratalkahfmichary.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 &&
                        isDownloadPending(fromUri)
                ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on results naming savingFile, so late results for an earlier save are ignored.
     * Each outcome clears savingFile, allowing the next save of that name, then starts the load
     * waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.ralsator.souratalkahfmichary.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // hasUnsavedChanges stays false until a later status change or load stamps
                    // lastChangeTime. Example: a change at 1000 ms and SAVED at 1500 ms give 1000
                    // > 1500, false.
                    lastSaveTime = System.currentTimeMillis();

                    Intent localIntent = new Intent();
                    localIntent
                        .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.
                        putExtra("com.ralsator.souratalkahfmichary.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);

                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        // startLoader clears pendingFile itself only when it actually starts that
                        // load; this reset also covers the case where it skipped the name as
                        // already loading.
                        pendingFile = "";
                    }
                }
            }

            if("com.ralsator.souratalkahfmichary.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if("com.ralsator.souratalkahfmichary.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // Save errors go out as the generic ERROR with an empty FILE.
                    broadcastError();
                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Re-announces a download start to this service's listeners with the key and target path.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent
            .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.
            putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
        intent.
            putExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads of the current map and for those recorded by the updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent
                .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.
                putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
        intent.
                putExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the entry is available and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent
                .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.
                putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
        intent.
                putExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent
            .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.
            putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
        intent.
            putExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load made a map current or merged one in; after a merge FILENAME names the
     * merged source, not the current file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent
                .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.
                putExtra("com.ralsator.souratalkahfmichary.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same action serves a cancelled save and a cancelled load, with only the file name
     * attached.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent
                .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.
                putExtra("com.ralsator.souratalkahfmichary.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message: FILE is empty and ERROR_MESSAGE absent, unlike
     * broadcastErrorMessage, whose FILE names the key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent
                .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.
                putExtra("com.ralsator.souratalkahfmichary.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent
            .setAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.
            putExtra("com.ralsator.souratalkahfmichary.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralsator.souratalkahfmichary.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results. Intents flagged MERGE_AND_DELETE answer loadAndMerge and
     * fold another cache file into the current one; the others answer startLoader and count only
     * when they name the current file or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // The map registered under filename absorbs the current map, becomes current
                    // and is registered under currentFile; then the source file is deleted, marked
                    // not found so loadAndMerge skips it, and dropped from the registry. Example:
                    // current b, loadAndMerge(a): a's map gains b's entries and is stored as b,
                    // while a's file and entry go away.
                    if (intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(AudioCacheService.this.currentFile)
                        ) {
                            AudioCacheMap cacheMap = findCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;

                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null
                                )
                                    cacheMap.merge(AudioCacheService.this.cacheMap);

                                AudioCacheService.this.cacheMap = cacheMap;

                                putCacheMap(
                                        AudioCacheService.this.currentFile,
                                        AudioCacheService.this.cacheMap
                                );

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);

                                if (file.exists())
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean status) {
                                                }
                                            }
                                    ).execute(file.getAbsolutePath());

                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 &&
                                        cacheMaps != null)
                                    cacheMaps.remove(filename);

                                merged = true;
                            }
                        }

                        // Without a registered map nothing changes and no LOADED is sent.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // A load for the current file: switchToFile with merge makes the
                        // registered map current and folds in entries gathered while the load ran.
                        switchToFile(filename, true);

                        if (filename.equals(pendingFile))
                            pendingFile = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }

            if("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            }

            if("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
                // A missing merge source is marked so loadAndMerge stops asking for it; a missing
                // normal load for loadingFile is reported as a generic error.
                if(intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.MERGE_AND_DELETE", false))
                    markFileNotFound(AudioCacheService.this, filename);
                else if(filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if("com.ralsator.souratalkahfmichary.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
                // Merge errors pass silently; a normal load error for loadingFile becomes a
                // generic ERROR.
                if(!intent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFile)
                ) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * The getters fall back when the map is null, as after onDestroy: an empty item, NONE, -1 for
     * progress, false, or an empty string.
     */
    public final CacheItem getCacheItem(String key) {
        return (cacheMap != null) ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    @Override
    public final CacheState getStatus(String key) {
        return (cacheMap != null) ? cacheMap.getStatus(key) : CacheState.NONE;
    }

    @Override
    public final int getProgress(String key) {
        return (cacheMap != null) ? cacheMap.getProgress(key) : -1;
    }

    public final boolean isInCache(String key) {
        return cacheMap != null && cacheMap.isInCache(key);
    }

    public final boolean isAvailable(String key) {
        return cacheMap != null && cacheMap.isAvailable(key);
    }

    /**
     * Starts a download without overwrite and without an autoplay PendingIntent.
     */
    public final boolean download(String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    final boolean isDownloadPending(String key) {
        return pendingDownloads != null &&
            key != null &&
            pendingDownloads.contains(key);
    }

    /**
     * Created lazily; being a set, adding a key twice keeps one entry.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();

        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or a download was
     * started; returns false with no map, a null or empty key, or no network, leaving the status
     * unchanged then.
     */
    public final boolean startDownload(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
        ) {
        // A pending key returns at once, without another notification or count.
        if(isDownloadPending(fromUri))
            return true;

        if(cacheMap != null &&
                fromUri != null && fromUri.length() > 0
        ) {
            // Without overwrite, an available entry whose file still exists is reused: status
            // READY and ALREADY_IN_CACHE, no download. If the file is gone the code falls through
            // and downloads again.
            if (!overwrite && cacheMap.isAvailable(fromUri)) {
                String toPath = cacheMap.getFilePath(fromUri);

                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheState.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    return true;
                }
            }

            // Without network nothing is queued and false is returned.
            if (NetworkUtils.isAvailable()) {
                // Mark as queued
                cacheMap.setStatus(fromUri, CacheState.QUEUED);

                // Check that a cache directory is created
                new File(cacheMap.getCacheDirectory())
                        .mkdirs();

                // Create a new file name
                String toPath = cacheMap.createFileName(fromUri);

                // The name is stored before TO_PATH is read back, so the downloader writes to the
                // path the map will report.
                cacheMap.setFileName(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.
                        putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
                intent.
                        putExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.
                        putExtra("com.ralsator.souratalkahfmichary.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", autoplay);
                // Records the cache file this download belongs to; the downloader receiver
                // compares it with currentFile when events arrive.
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only skips the reuse check above; the downloader itself
                // always gets false.
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes =
                        new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.ralsator.souratalkahfmichary.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                );

                // The foreground notification starts only with a download, whose completion
                // event takes it down again.
                showForegroundNotification(
                        getNotificationBuilder()
                            .setContentText("")
                            .build()
                    );

                // The key is marked pending after the notification is shown, so its end event
                // releases the slot just taken.
                startService(intent);

                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever the current map reports the key available, before any deletion
     * finishes and even with an empty path; false otherwise. An existing file is removed by
     * FileDeleteTask and reported by DELETED or ERROR; a missing one only resets the entry,
     * without a broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if(cacheMap != null &&
            key != null && key.length() > 0 &&
            cacheMap.isAvailable(key)
        ) {
            final String path = cacheMap.getFilePath(key);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean status) {
                                // The callback reads the cacheMap field when it runs, so it
                                // updates whichever map is current by then.
                                if(status) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheState.READY);

                                    broadcastDeleted(key, path);
                                }
                                else
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    ).execute(path);
                }
                else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Asks FileDownloader to cancel only while the entry is QUEUED or DOWNLOADING; the status is
     * not changed here but by the CANCELLED event that comes back.
     */
    public final void cancelDownload(String key) {
        if(cacheMap != null &&
            key != null && key.length() > 0
        ) {
            CacheState state = cacheMap.getStatus(key);
            if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent =
                        new Intent(
                                "com.ralsator.souratalkahfmichary.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class
                            );

                intent.
                        putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", key);
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUDIO_CACHE_FILENAME",
                        currentFile);

                startService(intent);
            }
        }
    }

    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getCacheDirectory() : "";
    }

    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return (cacheMap != null) ? cacheMap.getFileName(key) : "";
    }

    /**
     * The setters pass through to the current map and do nothing when it is null.
     */
    public final void setProgress(String key, int progress) {
        if(cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setProgressAndStatus(String key, int progress, CacheState state)
    {
        if(cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, state);
    }

    public final void setStatus(String key, CacheState state) {
        if(cacheMap != null)
            cacheMap.setStatus(key, state);
    }

    /**
     * The keep flag is stored as the entry's downloaded flag.
     */
    public final void setKeep(String key, boolean keep) {
        if(cacheMap != null)
            cacheMap.setDownloaded(key, keep);
    }

    /**
     * Requests a load of another cache file for merging into the current one. The name must not be
     * null; empty names, names marked not found and the current name are skipped. loadingFile is
     * not set, so repeated calls each start a loader, and the results come back flagged
     * MERGE_AND_DELETE.
     */
    public final void loadAndMerge(String filename) {
        if(filename.length() > 0 &&
                !isMarkedNotFound(this, filename) &&
                !filename.equals(AudioCacheService.this.currentFile)
        ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.FILENAME", filename);
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * The name must not be null and empty names are ignored. With a map present, the same name
     * does nothing, an empty currentFile merges the existing entries into the new file, and
     * otherwise the current map is saved under its name before switching without merge. Example:
     * setCurrentFile(a) from empty carries entries over; setCurrentFile(b) then saves a and reuses
     * or loads b. A null map skips the save.
     */
    public final void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;

                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(filename, true);

                    return;
                }

                saveCurrent();
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Registers the map under its name even when startSaver skips because a save of that name is
     * running.
     */
    private void saveCurrent() {
        putCacheMap(currentFile, cacheMap);

        saveFile(currentFile);
    }

    /**
     * Whatever the name, the current map is what gets saved.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Saves under currentFile only when a change is newer than the last save.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Example: lastChangeTime 2000 and lastSaveTime 1500 give true; equal stamps give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * With a live instance it saves directly; otherwise it starts the service with SAVE_CACHE and
     * ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls back to currentFile and saves only
     * if changed.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if(service != null)
            service.saveIfChanged();
        else {
            Intent intent =
                    new Intent(
                            "com.ralsator.souratalkahfmichary.AudioCache.action.SAVE_CACHE",
                            null,
                            context.getApplicationContext(),
                            AudioCacheService.class
                        );
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }
}
