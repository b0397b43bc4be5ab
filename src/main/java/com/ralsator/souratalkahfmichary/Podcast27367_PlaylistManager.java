package com.ralsator.souratalkahfmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27367_PlaylistManager extends IntentService {

    /** Actions supported by PlaylistManager. */
    private static final String ACTION_LOAD = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.action.CANCEL";

    /** Intent extras used as additional arguments by {@link #ACTION_EXPAND}. */
    private static final String EXTRA_FILES_RES_ID = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extras used as additional arguments by {@link #ACTION_LOAD} 
     * and {@link #ACTION_EXPAND} and {@link #ACTION_SAVE}. */
    private static final String EXTRA_FILENAME = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extras used as additional arguments by broadcasts. */
    private static final String EXTRA_PLAYLIST_ID = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ralsator.souratalkahfmichary.PlaylistManager.extra.STATUS";

    /** Broadcasts sent by PlaylistManager. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.broadcast.ERROR";

    /** Name of the dedicated shared preferences keeping the status. */
    private static final String PREFS_NAME = "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager";

    /** Key of the status in the dedicated shared preferences. */
    private static final String KEY_STATUS = "STATUS";

    /** The loaded or expanded playlist. In some cases, like error, it may be null. Otherwise,
     *    it shouldn't be null.
     */
    private static Playlist sharedPlaylist;

    /** Flag set by {@link #ACTION_CANCEL} to cancel the current loading or
     * expanding operation. */
    private volatile boolean cancelled;

    /** Local status keeping track of the last expanding, loading or saving operation. Can be used
     * as feedback for the user. <br>
     * It is saved in the dedicated shared preferences. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The expander used when expanding. */
    private volatile Playlist.PlaylistExpander expander;

    /** The implementation used when loading and saving. */
    private volatile Playlist.PlaylistStore playlistStore;

    /** Broadcast manager that sends broadcasts to the UI. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /** Create and return an intent to load playlist asynchronously.
     * The playlist will be saved as the {@link #getSharedPlaylist()}, if successful.
     * @param context
     * @param filename name of file identifying the storage for this playlist
     */
    static Intent createLoadIntent (Context context, String filename) {
        // Declares the receiving component, so startService delivers this intent to this service's
        // worker thread.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast27367_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns the expiry check off, so loads from this intent never report
        // STALE; without the extra the handler would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    } // createLoadIntent()


    /** Load the playlist from storage. It can also optionally check
     * if it has expired by comparing the argument provided, maxAgeMillis, with the
     * time of last update of that playlist.
     * @param filename
     * @param maxAgeMillis max age of playlist in milliseconds. If it is greater than
     *     zero, the playlist age will be compared against this value. If zero, then
     *     no test will be performed.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist localPlaylist = null;

        // A new store per load replaces the field read by onDestroy and onStartCommand, so a
        // cancel only reaches the store of the current load.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {
                // The time is taken before the header read, so a slow read cannot make the
                // playlist look older than it is.
                long nowMillis = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);

                // A cancelled header read leaves the status at LOADING and returns null; the caller
                // then tests cancellation itself. A failed one is an error.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // loading was cancelled or did not complete
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: last updated 1000 ms before now gives an age of 1000; a last update
                    // in the future gives a negative age.
                    long playlistAgeMillis = nowMillis - playlistStore.lastUpdatedMillis;

                    if (maxAgeMillis <= 0L) {
                        // reached only if caller doesn't want to check expiration
                    } else {
                        // check if the age is greater than maximum, in this case the playlist is stale
                        if (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return localPlaylist;
                        }
                    }
                    // The body is read only after the header passes, so a stale playlist is never
                    // read in full.
                    localPlaylist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told only after the status is FRESH, and only on a
                    // successful read.
                    AudioService.onPlaylistLoaded(localPlaylist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors, so the UI
                // can tell "never saved" from "broken".
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return localPlaylist;
    } // loadPlaylist()


    /** Called by client to decide if a playlist is being saved at the moment?
     * It consults the dedicated shared preferences that keeps this status.
     * @param clientContext Context used to get shared preferences.
     */
    static boolean isSaving (ContextWrapper clientContext) {
        PlaylistStatus theStatus = readStatus(clientContext);
        // EXPANDING counts as saving because an expansion may end with a save.
        if (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }


    /** Called by client to decide if a playlist is being loaded at the moment?
     * It consults the dedicated shared preferences that keeps this status.
     * @param clientContext Context used to get shared preferences.
     */
    static boolean isLoading (ContextWrapper clientContext) {
        PlaylistStatus theStatus = readStatus(clientContext);
        // EXPANDING also counts as loading, so clients wait for an expansion as they would for a
        // load.
        if (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }


    /** Called by client to decide if a playlist is being expanded at the moment?
     * It consults the dedicated shared preferences that keeps this status.
     * @param clientContext Context used to get shared preferences.
     */
    static boolean isExpanding (ContextWrapper clientContext) {
        PlaylistStatus theStatus = readStatus(clientContext);
        if (theStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }


    /** Reads the status of the last operation from the dedicated shared preferences.
     * @param clientContext Context used to get shared preferences.
     */
    static PlaylistStatus readStatus (ContextWrapper clientContext) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        // The status lives in its own preferences file, so clients in other components can read it
        // without binding to the service.
        SharedPreferences sharedPrefs = clientContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(KEY_STATUS)) {
                // valueOf throws if the stored name is not a PlaylistStatus constant, for example
                // after a constant is renamed.
                theStatus = PlaylistStatus.valueOf(
                        sharedPrefs.getString(
                                KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return theStatus;
    } // readStatus()
    
    
    public static String getKeyPrefix () {
        return "com.ralsator.souratalkahfmichary.Podcast27367.PlaylistManager.";
    }


    /** Retrieves the most recent shared playlist that was loaded.
     */
    static Playlist getSharedPlaylist () {
        return sharedPlaylist;
    }

    static void setSharedPlaylist (Playlist p) {
        sharedPlaylist = p;
    }


    /** Saves the provided playlist in storage with the provided filename and
     * sends a broadcast of success or otherwise.
     */
    private void savePlaylist (Playlist playlistToSave, String filename) {
        // A null playlist, a null name or an empty name skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlistToSave != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            playlistStore = new Playlist.PlaylistStore(playlistToSave);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                // SAVED is set before the broadcast, so a receiver that reads the status sees the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // if error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist()


    /** Updates the {@link #status} and stores it in the dedicated shared preferences.
     * @param newStatus
     */
    private void setStatus (PlaylistStatus newStatus) {
        this.status = newStatus;
        // Every status change is also written to shared preferences, so the static is* queries see
        // it from other components.
        persistStatus(KEY_STATUS, newStatus);
    }
    

    private void broadcastPlaylistSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void persistStatus (String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }


    /** Sends an error broadcast with the current status to the client via the broadcast manager,
     * for whoever is listening.
     * @param filename the name of the file passed as an argument to relevant intents
     * @param playlistId the id of the playlist (may be the old one, in case of error)
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /** Retrieves the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // retrieve broadcast manager (to send out broadcasts and error messages)
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    
    /** Cancels loading (unless saving) and expanding still in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled, so a file is not left half written.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            // cancel everything except saving
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's 
     * background thread.
     */
    public Podcast27367_PlaylistManager() {
        super("Podcast27367_PlaylistManager");
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad (intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand (intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleActionSave (intent);
            } else if (ACTION_CANCEL.equals(action)) {
                handleActionCancel (intent);
            }
        }
    }


    /**
     * Calls back when an intent is passed to this service through
     * {@link android.content.Context#startService}. The default
     * implementation is to start the thread that will invoke
     * {@link #onHandleIntent(android.content.Intent)} of the sub-class. <br>
     * A CANCEL intent sets the cancelled flag here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // we received a CANCEL message and it hasn't been handled yet
            // so we take action here by canceling any loading or expanding currently in progress
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the queued intents, so the worker thread
                // sees the flag at its next check.
                cancelled = true;

                // A save in progress is not cancelled, as in onDestroy.
                if (status != PlaylistStatus.SAVING && playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // release resources
                stopSelf();
            }
        }
        // The super call queues CANCEL too; its handler is empty, so queuing it has no further
        // effect.
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()


    /**
     * Handle action load in the provided background thread with the provided
     * parameters (a file name).
     */
    private void handleActionLoad (Intent intent) {
        // LOADING is stored before the filename check, so even an invalid request briefly shows as
        // loading.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);

        Playlist localPlaylist;
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError (filename, null);
        } else {
            localPlaylist = loadPlaylist (filename, maxAgeMillis);
            // Cancellation is checked before the result, so a playlist that was read anyway is
            // thrown away and reported as CANCELLED_LOADING.
            if (cancelled
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // a bit complicated here, if playlist could be cancelled during either loading (current action)
                // or while still expanding from previous one
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError (filename, null);
                return;
            }
            if (localPlaylist != null) {
                broadcastPlaylistLoaded (localPlaylist, filename);
            } else {
                // playlist missing, stale or not loaded
                broadcastPlaylistNotLoaded (filename);
            }
        }
    } // handleActionLoad()


    /** Broadcasts to whoever is listening the fact that
     * the requested playlist was loaded. Also passes the filename
     * as an additional argument.
     * @param localPlaylist
     * @param filename
     */
    private void broadcastPlaylistLoaded (Playlist localPlaylist, String filename) {
        if (localPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist changes only on a successful load, before receivers are told, so
            // they can read it right away.
            sharedPlaylist = localPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    /** Broadcasts to whoever is listening the fact that
     * the requested playlist was NOT loaded. Also passes the filename
     * as an additional argument.
     * @param filename
     */
    private void broadcastPlaylistNotLoaded (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Handles action expand in the provided background thread with the provided
     * parameters.
     */
    private void handleActionExpand (Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist expandedPlaylist;
        // Expansion uses the last loaded or expanded playlist as its template; without one it
        // fails at once.
        Playlist templatePlaylist = sharedPlaylist;

        if (templatePlaylist == null) {
            // nothing to expand
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, null);
            return;
        }

        String localPlaylistId = templatePlaylist.id;
        
        // Set up the session data using the provided arguments
        int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra (EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename passes this test, so the save can still be asked for; savePlaylist then
        // rejects the null and reports ERROR_SAVING.
        if (! "".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        if (cancelled) {
            // cancel right away and send feedback to UI
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, templatePlaylist.id);
            expandedPlaylist = null;
        } else {
            if (templatePlaylist == null || getResources() == null) {
                expandedPlaylist = null;
            } else {
                expander = new Playlist.PlaylistExpander (templatePlaylist.id, templatePlaylist.name);
                if (expander != null) {
                    // The resource ids default to 0 when the extras are missing, and
                    // getStringArray throws for an id that does not exist.
                    String[] filesArray = getResources().getStringArray(filesResId);
                    String[] titlesArray = getResources().getStringArray(titlesResId);
                    String[] descriptionsArray = getResources().getStringArray(descriptionsResId);
                    String[] trackTypesArray = getResources().getStringArray(trackTypesResId);

                    // we configure an expander with extra information from the template, used during expansion
                    expander.author = templatePlaylist.author;
                    expander.frequency = templatePlaylist.frequency;
                    expander.category = templatePlaylist.category;
                    expander.commentary = templatePlaylist.commentary;
                    expander.className = templatePlaylist.className;
                    expandedPlaylist = expander.expand (filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                } else {
                    expandedPlaylist = null;
                }
            }
        }

        // check whether expanding was cancelled: we may exit below to avoid further processing
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError (null, localPlaylistId);

            return;
        }

        if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
                // BROADCAST EXPANDING SUCCESS
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the template as the shared playlist before the
                // broadcast, so a following SAVE intent writes the expanded version.
                sharedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
                // save on request; the save broadcasts its own result
                savePlaylist (expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError (null, localPlaylistId);
        }
    } // handleActionExpand()


    /**
     * Handles action save in the provided background thread with the provided
     * parameters.
     */
    private void handleActionSave (Intent intent) {
        // SAVING is set before savePlaylist checks its arguments, so even a rejected save first
        // reads as saving.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist (sharedPlaylist, intent.getStringExtra (EXTRA_FILENAME));
    }


    /**
     * Handles action cancel in the provided background thread with the provided
     * parameters. The cancel is handled by {@link #onStartCommand(android.content.Intent, int, int)}
     * before the service thread is actually started.
     */
    private void handleActionCancel (Intent intent) {
    }
}
