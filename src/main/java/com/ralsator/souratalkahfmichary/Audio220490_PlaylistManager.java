/*
 * Runs playlist work on a background worker one request at a time: loading a stored playlist,
 * expanding the current playlist from string-array resources, and saving it to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, and reports its
 * outcome through local broadcasts. A successful load or expansion replaces the static
 * currentPlaylist, which the expand and save requests then work from, so a load is expected to
 * come first. Cancel requests are caught in onStartCommand on the main thread, where they set
 * volatile flags that the worker checks after each step. Other components poll progress through
 * the static status helpers.
 */
package com.ralsator.souratalkahfmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio220490_PlaylistManager extends IntentService {
    /**
     * Serves both as the SharedPreferences file name and as the prefix of every action and
     * broadcast name below.
     */
    private static final String PL_MGR_PREFS = "com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String PL_MGR_EXTRA = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.";
    public static final String ACTION_LOAD = PL_MGR_PREFS + ".action.LOAD";
    public static final String ACTION_CANCEL = PL_MGR_PREFS + ".action.CANCEL";
    private static final String ACTION_EXPAND = PL_MGR_PREFS + ".action.EXPAND";
    private static final String ACTION_SAVE = PL_MGR_PREFS + ".action.SAVE";
    private static final String BCAST_PL_LOADED = PL_MGR_PREFS + ".broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PL_NOT_LOADED = PL_MGR_PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PL_SAVED = PL_MGR_PREFS + ".broadcast.PLAYLIST_SAVED";
    private static final String BCAST_PL_EXPANDED = PL_MGR_PREFS + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_ERROR = PL_MGR_PREFS + ".broadcast.ERROR";
    public static final String EXTRA_FILES_RES_ID = PL_MGR_EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PL_MGR_EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PL_MGR_EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PL_MGR_EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = PL_MGR_EXTRA + "STATUS";
    public static final String EXTRA_FILENAME = PL_MGR_EXTRA + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PL_MGR_EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PL_MGR_EXTRA + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist, so any stored playlist is
     * accepted.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PL_MGR_EXTRA + "MAX_AGE_MILLISECS";
    public static final String PREF_STATUS = "STATUS";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used when a load request omits
     * the max-age extra.
     */
    private static final int MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and is shared with other components through the
     * accessors below.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio220490_PlaylistManager() {
        super("Audio220490_PlaylistManager");
    }

    /**
     * Sets the max age to 0, so a load started from this intent skips the staleness check and
     * accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio220490_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not cut off half written; pending or running
        // loads and expansions are cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_DEFAULT);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals wins over the result. Without cancellation,
                    // a null playlist produces the not-loaded broadcast carrying the status
                    // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    if (!cancelled &&
                            ((playlistStore == null) || !playlistStore.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist was last loaded or expanded. If there is
                // none, the error broadcast carries neither filename nor id.
                Playlist loadedPlaylist = Audio220490_PlaylistManager.currentPlaylist;
                if (loadedPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the boolean extra alone
                    // decides. In that case savePlaylist later rejects the null and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(savePlaylistFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander copies the loaded playlist's metadata, then builds
                            // a fresh playlist from the four resource arrays, which are passed in
                            // files, titles, descriptions, track-types order.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (playlistExpander != null) {
                                playlistExpander.creator = loadedPlaylist.creator;
                                playlistExpander.info = loadedPlaylist.info;
                                playlistExpander.annotation = loadedPlaylist.annotation;
                                playlistExpander.image = loadedPlaylist.image;
                                playlistExpander.className = loadedPlaylist.className;
                                playlist = playlistExpander.expand(res.getStringArray(filesResId),
                                        res.getStringArray(titlesResId),
                                        res.getStringArray(descriptionsResId),
                                        res.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority even if a playlist was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist is replaced by the expanded one in broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs on the same worker thread straight after the broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at handling time. A null playlist or filename
                // ends in ERROR_SAVING.
                Playlist playlist = Audio220490_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the shared name prefix followed by a dot.
     */
    public static String getPrefix() {
        return PL_MGR_PREFS + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio220490_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns null when the playlist is stale, missing, failed or cancelled. If the header read is
     * cancelled without failing, the status stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // other order would never reach the NOT_FOUND case.
                playlistStore.readHeader(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Check age of playlist and compare with permitted age.
                    long playlistAgeMillis = nowMillis - playlistStore.lastUpdatedMillis;
                    // Example: now = 1,000,000 and lastUpdated = 900,000 give an age of 100,000,
                    // which is within the 86,400,000 default, so the playlist is read. A negative
                    // age, meaning a timestamp in the future, counts as stale unless the check is
                    // turned off.
                    if ((maxAgeMillis <= 0L) ||
                            ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxAgeMillis))) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the in-memory status and the persisted status in step, so the static helpers and
     * broadcasts agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PL_MGR_PREFS, MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS)) {
            // The stored string must be a PlaylistStatus constant name, because valueOf accepts
            // nothing else.
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PL_MGR_PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a reader that calls readStatus right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PL_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers calling getCurrentPlaylist
        // see the loaded one.
        Audio220490_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PL_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell why loading produced nothing.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PL_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PL_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio220490_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always attached; the filename and playlist id are attached only when given.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every path that does not return after a successful save falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component holding a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier request. The cancel intent is still passed on
        // and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // A save in progress is not cancelled, as in onDestroy.
            if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancellation for any store or
            // expander that is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
