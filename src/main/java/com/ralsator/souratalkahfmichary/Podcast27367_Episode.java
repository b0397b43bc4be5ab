/*
 * Shows one episode of a shared podcast playlist and lets the user play, pause, stream, rewind,
 * download or delete it. onStart fetches the playlist, shows the chosen track, binds AudioService
 * and AudioCacheService and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so service references and receivers exist
 * only between those two calls. The connection callbacks and the receivers feed showTrack,
 * updateSeekBar, syncWithService, updateMenuItems and showCacheStatus, which redraw the controls,
 * seek bar, status line and menus. trackIndex names the episode on screen, while the playlist's
 * current index and the service's currentTrackIndex name the episode being played, and most checks
 * compare these indexes.
 */
package com.ralsator.souratalkahfmichary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Views are kept in fields and looked up lazily with findViewById, so each helper finds a view on
 * first use and reuses it until onStop clears statusTextView and seekBar.
 */
public class Podcast27367_Episode extends AndromoActivity {

    /**
     * Item ids for the context menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected; they only need to differ from each other, because addMenuItem skips
     * an id that is already in the menu.
     */
    private static final int CTX_MENU_ID_PLAY = 15;
    private static final int CTX_MENU_ID_STREAM = 14;
    private static final int CTX_MENU_ID_REWIND = 18;
    private static final int CTX_MENU_ID_DOWNLOAD = 12;
    private static final int CTX_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_ID_DELETE = 19;
    private static final int CTX_MENU_ID_PAUSE = 16;
    private static final int CTX_MENU_ID_STOP = 17;
    private static final int CTX_MENU_ID_CANCEL_DOWNLOAD = 13;

    /**
     * Position of this podcast's class name in the activity_000_classes array, found once in
     * onCreate; stays -1 when the name is not listed, and is only passed on to
     * ActivityUtils.getIndexLabel.
     */
    int activityIndex = -1;
    /**
     * This podcast's own cache file, merged after the cache service's current file is set, both
     * when the cache service connects and when onStart finds it already bound; a LOADED broadcast
     * naming it also refreshes the menu.
     */
    private static final String CACHE_FILE = "Podcast27367_cache.dat";

    /**
     * When false, onPrepareOptionsMenu hides the download, cancel and delete items and the context
     * menu adds no download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is promoted to an always-shown action
     * with an icon or removed from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * Episodes this screen can show; taken from Podcast27367_PlaylistManager's shared playlist, or
     * replaced by the audio service's own playlist when isSamePlaylist matches, so it can be the
     * very object the service plays.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen; stays -1 until showTrack accepts an index that has an item,
     * and is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * Both service references are set only in the connection callbacks and cleared in onStop or on
     * disconnect, so every use checks them for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager broadcastManager;

    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * The requested flags keep onStart from binding twice before the connection callback arrives;
     * the bound flags are set by the callbacks. onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean audioBindRequested, audioServiceBound;
    private boolean cacheServiceBound, cacheBindRequested;

    /**
     * Mode used by the play button and the context menu's Play; onStart replaces it with the
     * default play mode from PodcastPreferences, and playEpisode streams an uncached file only
     * when it is STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toggles the current time label on and off while playback is not running
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The tick does nothing until the time label has been found, since timeCurrentView is
            // its only target.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick applies; each tick flips it, so successive runs alternate
     * between shown and hidden.
     */
    private boolean blinkVisible;

    /**
     * Main-thread handler used to post the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Colour applied by applyToolbarTint to the play and pause icons and five labels; this
     * starting value is kept when the toolbar_theme attribute resolves to no theme.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * playButton, pauseButton and buttonsView are looked up again whenever still null, so they
     * work whether onCreate found them or a later updatePlayPauseButtons call does.
     */
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is first
     * created, and every updater checks them before use.
     */
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;

    private TextView statusTextView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Progress uses the same unit as the service position: its maximum is the service duration, or
     * the item duration multiplied by 1000, and position broadcasts and stored cache progress are
     * written straight into it.
     */
    private SeekBar seekBar;

    /**
     * One instance of each listener, swapped onto buttonsView by updatePlayPauseButtons, so a tap
     * on the whole button area plays or pauses according to the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Last non-white toolbar background from onToolbarSwatchReady, painted onto the player
     * controls and the episode header.
     */
    private int toolbarColor;

    /**
     * Connection for AudioService; on connect it decides whether this screen adopts the service's
     * playlist or hands its own to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every later check treat the service as gone until a new
            // bind connects.
            audioServiceBound = false;
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceReference. If that reference has already
            // been cleared, the connection is treated as not bound and nothing else is touched.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
                return;
            audioServiceBound = true;

            // Runs before the playlist reconciliation below, so it compares the service against
            // this screen's playlist as it stood when the connection arrived.
            updateSeekBar();

            if (playlist != null) {
                // Adopt the service's playlist if it is the same one; otherwise hand ours
                // to the service unless it is busy with its own.

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is handed this screen's playlist together with player type 2,
                // the same value the bind, play intents and receivers use; the branch without a
                // playlist later adopts only a service playlist of type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-current
                // item from the reconciled playlist.
                supportInvalidateOptionsMenu();

                // The time label starts blinking only when this exact track is the paused one in
                // the service, so a paused but different track leaves this screen as it is.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            }
            else {
                // No playlist yet, so take the service's playlist if it belongs to this activity.

                Playlist servicePlaylist = audioService.getPlaylist();
                // Adoption needs a non-empty type 2 service playlist whose recorded class name
                // equals this class name or is contained in it; for example a simple name of
                // Podcast27367 is contained in this class's full name.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String className = Podcast27367_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.className) ||
                            className.contains(servicePlaylist.simpleClassName)) {
                        playlist = servicePlaylist;
                        // showTrack sets trackIndex from the service's current index, so the
                        // screen follows whichever episode the service is on.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    };

    /**
     * Connection for AudioCacheService; once connected it loads the cache files and refreshes the
     * status, stored seek position and download menu items for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // Marked bound even when serviceReference yields null, so onStart will not request a
            // second bind while this connection exists.
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The current file is set before the merge; onStart repeats these same two calls
                // in the same order when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge(CACHE_FILE);

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // When the service is on this exact track, updateSeekBar shows the live
                        // position, so only a track that is not current gets its stored progress,
                        // keeping a saved value from overwriting the live one.
                        boolean isCurrent = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            isCurrent = (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex);
                        }
                        if (!isCurrent) restoreSeekProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }
    };

    /**
     * Handles the audio service's local broadcasts for state, position, track change and error;
     * registered in onStart and unregistered in onStop, so it runs only while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralsator.souratalkahfmichary.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.STATE");
                int playerType = intent.getIntExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ralsator.souratalkahfmichary.extra.CURRENT_ITEM");
                // State is applied only for player type 2, when the playlist's current index is
                // the shown track and the broadcast item matches that current item; any other
                // broadcast falls to the else branch and shows this track as idle.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the STATE extra is
                    // absent.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // resolveCacheState prefers the cache service's own status for the uri,
                        // such as DOWNLOADED, and shows PLAYING only when the cache reports NONE
                        // or is unbound.
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        // A stop returns the seek bar and the time label to zero before blinking
                        // starts.
                        resetSeekBar();
                        startBlink();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            // Buffering text is shown only for a downloadable item not yet in the
                            // cache; with no cache service bound the file counts as not cached.
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // The go-to-current item is recomputed only when playback is reported as
                    // running.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Another track or player owns playback, so this screen shows its own episode
                    // at zero with the play button and a blinking time.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.ralsator.souratalkahfmichary.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra is compared with the shown episode's uri; positions for other
                // files are ignored.
                String file = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.ralsator.souratalkahfmichary.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up again after onStop has cleared it.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormat.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        // Each position broadcast is also stored as cache progress, so
                        // restoreSeekProgress can resume from it later.
                        audioCacheService.setProgress(file, position);
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmichary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used
            }
            else if ("com.ralsator.souratalkahfmichary.broadcast.TRACK_CHANGED".equals(action)) {
                // A change to any track other than the shown one moves the screen there; a missing
                // extra gives -1, which showTrack ignores when getItem returns null for it.
                int index = intent.getIntExtra("com.ralsator.souratalkahfmichary.extra.TRACK_INDEX", -1);
                if (index != trackIndex) {
                    showTrack(index);
                }
            }
            else if ("com.ralsator.souratalkahfmichary.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts; every branch except LOADED acts only when the
     * broadcast's uri equals the shown episode's uri, so work on other episodes leaves this screen
     * untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralsator.souratalkahfmichary.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILENAME");
                // LOADED refreshes the menu only for the shared audio_cache.dat file or this
                // podcast's CACHE_FILE.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") || fileName.equals(CACHE_FILE))) {
                    updateMenuItems();
                }
            }
            else if ("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ralsator.souratalkahfmichary.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // The file is now in the cache, so the progress bar is hidden and
                        // updateMenuItems swaps the download items for delete.
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                        if (audioCacheService != null && playlist != null) {
                            // The entry is marked DOWNLOADED together with the service's playing
                            // position when the service gives one, otherwise with the status
                            // alone; -1 is what remains when no audio service is bound.
                            int trackPosition = -1;
                            if (audioService != null) {
                                trackPosition = audioService.getCurrentPosition();
                            }
                            if (trackPosition != -1) {
                                audioCacheService.setProgressAndStatus(uri, trackPosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        // The deleted message stays for 4500 ms; then the line returns to PLAYING
                        // or PAUSED if the service is in that state, or else to the cache's status
                        // for the episode.
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    // Runs even with neither service bound; with no cache service
                                    // updateMenuItems then hides all three download items.
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast uses the activity rather than the receiver's context, so it
                        // appears with this screen's theme.
                        Toast.makeText(Podcast27367_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmichary.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmichary.AudioCache.broadcast.ERROR".equals(action)) {
                // This error broadcast carries the uri in the FILE extra rather than FROM_URI.
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.ERROR_MESSAGE");
                        // A non-empty message is shown through the error_message format string; a
                        // missing or empty one shows the generic ERROR status text.
                        if (message != null && message.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, message));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmichary.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FILE");
                // STATUS must be the name of a CacheState constant; valueOf throws for any other
                // name.
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusText = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.STATUS");
                    if (statusText != null) {
                        showCacheStatus(CacheItem.CacheState.valueOf(statusText));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress, cancel and error from the file downloader, acting only on
     * broadcasts whose FROM_URI equals the shown episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        long soFar = intent.getLongExtra("com.ralsator.souratalkahfmichary.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ralsator.souratalkahfmichary.extra.TOTAL_BYTES", 0);
                        // With a known total both byte counts go through TimeFormat.toKilobytes
                        // before reaching the bar, and the bar hides as soon as the converted
                        // progress reaches the converted total, for example 1000 of 1000.
                        if (total > 0) {
                            showStatusText(TimeFormat.formatProgress(context, soFar, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int soFarKb = TimeFormat.toKilobytes(soFar);
                            int totalKb = TimeFormat.toKilobytes(total);
                            // The bar is looked up on the first progress broadcast and reused for
                            // later ones.
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(soFarKb);
                                downloadProgress.setVisibility(soFarKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            showStatusText(TimeFormat.formatProgress(context, soFar, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Each progress tick refreshes the menu, so cancel appears as soon as the
                        // cache reports the download.
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        // Cancel and error both hide the bar and rerun updateMenuItems so the
                        // items follow the cache's new status.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String message = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, message));
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the shown episode in the playerType mode through playEpisode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this episode; pausePlayback checks that itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to the analytics code of the base class.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27367_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Returns the same string array onCreate searches to set activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The episode layout holds the ViewStub that onCreate inflates into the player controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when ThemeHelper reports the material theme enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }

    /**
     * Lazily finds the seek bar, needed because onStop sets seekBar to null; returns null when the
     * layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * White is treated as no swatch colour, so the tint is read from the toolbar_theme attribute's
     * theme; any other colour is used as is. The tint then goes to the play and pause icons with
     * SRC_IN, which keeps their shapes, and to five labels.
     */
    private void applyToolbarTint(int colour) {
        if (colour == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A zero theme id means the attribute is unset, and tintColor keeps its previous
            // value.
            if (themeId != 0) {
                tintColor = ThemeUtils.getThemeColor(ThemeUtils.obtainThemeContext(this, themeId));
            }
        }
        else {
            tintColor = colour;
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColour, int fgColour) {
        // A white background is skipped so the controls keep their layout colour, but the
        // foreground is still applied, and a white foreground itself falls back to the theme
        // colour in applyToolbarTint.
        if (bgColour != Color.WHITE) {
            toolbarColor = bgColour;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(fgColour);
    }

    private boolean isDownloading(String uri) {
        // False without a cache service; unlike isQueuedOrDownloading it ignores QUEUED, so
        // updateMenuItems offers cancel only for an active download while onPrepareOptionsMenu
        // offers it for a queued one too.
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        // False without a cache service; true for a download that is waiting as well as one in
        // progress.
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    private boolean canDownload(String uri) {
        // Download is offered in any state other than queued, downloading, downloaded or playing,
        // such as NONE, CANCELLED or ERROR; false without a cache service.
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
    }

    private boolean isCurrentTrack() {
        // True when the playlist's current index, which is the service's when the playlists are
        // shared, equals the shown track.
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isPlayingThisPlaylist() {
        // Compares this playlist with the service's through isSamePlaylist rather than by
        // reference.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isPlayingCurrentTrack() {
        // Unlike isCurrentTrack this reads the service's own currentTrackIndex, so it is false
        // while the service plays another playlist even at the same index.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    private void startAndBind(Intent playIntent) {
        // startService keeps the service running after this screen unbinds; the bind is requested
        // only once, and when already bound the seek bar is refreshed at once because no new
        // connection callback will do it.
        startService(playIntent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its display text.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusTextView == null) statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusTextView.setText(state.getDisplayText(this));
            }
            else {
                statusTextView.setText("");
            }
        }
    }
    /**
     * Free text for progress, buffering and error messages, shown in the same line as the cache
     * status.
     */
    private void showStatusText(String text) {
        if (statusTextView == null) statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * For example with no cache service the state is NONE and the fallback is returned; with
     * DOWNLOADED recorded, DOWNLOADED is returned instead of the fallback.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(uri);
        }
        else {
            state = CacheItem.CacheState.NONE;
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        else {
            return fallbackState;
        }
    }
    /**
     * Does nothing while the cache service is unbound, leaving the old status text in place.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }
    /**
     * Sets each download item's visibility only when it differs and rebuilds the menu only when
     * one changed, so a stream of broadcasts does not rebuild it each time; available means a
     * downloadable item not yet in the cache.
     */
    private void updateMenuItems() {
        boolean dirty = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean available = (item != null && item.isDownloadable() && !audioCacheService.isAvailable(uri));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (available && canDownload(uri));
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = (available && isDownloading(uri));
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete depends only on the file being in the cache, not on the item being
                // downloadable.
                boolean newVisible = audioCacheService.isAvailable(getCurrentUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    dirty = true;
                }
            }
        }
        else {
            // Without a cache service or a playlist all three download items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }
        if (dirty) supportInvalidateOptionsMenu();
    }

    /**
     * Shows pause and hides play while playing and the reverse otherwise, and gives the
     * surrounding buttons view the listener that matches the visible button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)  playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * A stored progress of 0 or less leaves the seek bar untouched; without a cache service
     * nothing changes.
     */
    private void restoreSeekProgress(String uri) {
        if (audioCacheService != null) {
            final int position = audioCacheService.getProgress(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormat.formatTime(position));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Local or remote items start playing at once. Other non-live downloadable items play from the
     * cache when available, stream when type is STREAM, or else start a download through
     * download(uri, true); anything else does nothing here.
     */
    private void playEpisode(PlayerType type) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist and autoplay before the PLAY intent arrives, so
            // the track index in the intent refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem episode = playlist.getItem(trackIndex);
            if (episode != null) {
                if (episode.isLocal() || episode.isRemote()) {
                    Intent playIntent = new Intent("com.ralsator.souratalkahfmichary.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 2);
                    // The seek bar position becomes the SEEK_TO start point and is also stored as
                    // cache progress, so a later play resumes where the bar stands.
                    int position = getSeekProgress();
                    playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(episode.uri, position);
                    }
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(playIntent);
                }
                else if (!episode.type.isLiveStream()) {
                    if (episode.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isAvailable(episode.uri)) {
                                Intent playIntent = new Intent("com.ralsator.souratalkahfmichary.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 2);
                                int position = getSeekProgress();
                                playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.SEEK_TO", position);
                                audioCacheService.setProgress(episode.uri, position);
                                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                // PLAYING is shown unless the service is already streaming this
                                // same file, in which case STREAMING is kept.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                showCacheStatus(state);
                                startAndBind(playIntent);
                            }
                            else if (type == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.ralsator.souratalkahfmichary.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 2);
                                int progress = getSeekProgress();
                                playIntent.putExtra("com.ralsator.souratalkahfmichary.extra.SEEK_TO", progress);
                                audioCacheService.setProgress(episode.uri, progress);
                                CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                                // STREAMING is shown unless the service is already playing this
                                // same file from the cache.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached()) {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                showCacheStatus(state);
                                startAndBind(playIntent);
                            }
                            else if (canDownload(episode.uri)) {
                                if (episode.uri != null && episode.uri.length() > 0) {
                                    // A download needs external storage; a false return from
                                    // download shows a toast and no status change.
                                    if (NetworkUtils.isStorageAvailable()) {
                                        audioCacheService.setProgress(episode.uri, getSeekProgress());
                                        boolean started = audioCacheService.download(episode.uri, true);
                                        if (!started) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            // A downloadable item needs the cache service even to stream, so
                            // without it only a toast appears.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // The PAUSE intent is sent only when the service is on this playlist and track, and
            // the cache entry is marked PAUSED before it.
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (isCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.ralsator.souratalkahfmichary.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    private int getSeekProgress() {
        // Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        else {
            return 0;
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        // Adds an item only when its id is not already present, so an item added by the superclass
        // or by an earlier branch is not duplicated.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, resId);
        }
    }

    private void updateGotoTrackItem() {
        if (gotoCurrentItem != null) {
            boolean oldVisibility = gotoCurrentItem.isVisible();
            // Go-to-current is shown only while the service plays this playlist and its current
            // index is not the shown track; the menu is rebuilt only on a change.
            boolean newVisibility = (audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack());
            if (oldVisibility != newVisibility) {
                gotoCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentFile(String file) {
        // A null or empty name never matches, which also keeps the empty uri returned without a
        // playlist or item from matching an empty broadcast extra.
        return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
    }

    private String getCurrentUri() {
        // Returns an empty string rather than null when there is no playlist or item, so callers
        // can call equals on the result.
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        // NONE while the cache service is unbound.
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Looks the total time label up on first use and skips the update when the layout has none.
     */
    private void showTotalTime(String totalTime) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Also finds the label that the blinker and startBlink toggle, so blinking cannot start before
     * a time has been shown here.
     */
    private void showCurrentTime(String currentTime) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    private void resetSeekBar() {
        // Only the progress and label go to zero; the maximum stays as it was.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        showCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Looks the seek bar up again rather than trusting the field; everything below is skipped
        // while the audio service is unbound.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrent = false;
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Current means the service plays this playlist and this track; only then are
                    // the service's duration and position shown.
                    isCurrent = (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex);
                }
                if (audioService.isPrepared() && isCurrent) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormat.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                    // A duration of 0 or less shows 0:00 as the total, while the maximum is still
                    // set to it.
                    if (max > 0) {
                        showTotalTime(TimeFormat.formatTime(max));
                    }
                    else {
                        showTotalTime("0:00");
                    }
                    // Update the progress bar
                    if (audioService.isPlaying()) {
                        // progressUpdater reschedules itself only while playing, so the updates
                        // stop on their own after a pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // When the service is not on this track, the bar shows the cache's stored
                    // progress for the shown episode instead.
                    AudioItem item = null;
                    if (playlist != null) item = playlist.getItem(trackIndex);
                    if (audioCacheService != null && item != null) {
                        final int position = audioCacheService.getProgress(item.uri);
                        if (position > 0) {
                            seekBar.setProgress(position);
                            showCurrentTime(TimeFormat.formatTime(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                    else {
                        // Without cache data only the bar goes to zero, and the time label keeps
                        // its text.
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags move playback, and only when the service is on this
                        // track; otherwise the new position is just stored in the cache for the
                        // next play.
                        if (fromUser && audioService != null) {
                            boolean isCurrent = false;
                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                isCurrent = (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex);
                            }
                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }
                            showCurrentTime(TimeFormat.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause is shown only while the service is playing this screen's track.
                updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
            }
        }
    }

    /**
     * Runs every 1000 ms on the UI thread while playing; a paused service gets one last update and
     * no reschedule, and a seekBar cleared by onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isCurrent = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        isCurrent = (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex);
                    }
                    // Positions of another track are not shown, but the loop still continues while
                    // the service plays.
                    if (isCurrent) {
                        int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            showCurrentTime(TimeFormat.formatTime(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }

                    // Repeat only while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * This applies the same state handling as a STATE_CHANGED broadcast, using the state read
     * directly from a bound service, when the service is on this track; on another track only the
     * play button shows. It does nothing when the service is not bound.
     */
    private void syncWithService() {
        if (audioService != null && isPlayingCurrentTrack()) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
        else if (audioService != null) {
            updatePlayPauseButtons(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process; onStart registers the three
        // receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27367_activity_title);

        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            // The stub is replaced by the episode_controls layout, which holds the play and pause
            // buttons looked up below.
            playerStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id, so its id must match R.id.music_controls for
            // onToolbarSwatchReady to find it.
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) playerStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityIndex == -1) {
            // Searches each listed array for the entry that, joined to the package prefix, equals
            // the fixed class name, stopping at the first match; for example a matching entry at
            // position 3 gives activityIndex 3, and no match leaves -1.
            final int[] ids = new int[] { R.array.activity_000_classes };
            int foundIndex = -1;

            search:
            for (int k=0; k<ids.length; k++) {
                String[] classNames = getResources().getStringArray(ids[k]);
                String prefix = getPackageName() + ".";
                for (int pos = 0; pos < classNames.length; pos++) {
                    if ("com.ralsator.souratalkahfmichary.Podcast27367".equals(prefix + classNames[pos])) {
                        foundIndex = pos;
                        break search;
                    }
                }
            }

            activityIndex = foundIndex;
        }

        if (savedInstanceState != null) {
            // The saved index is restored here; onStart shows it once the shared playlist has been
            // fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent startIntent = getIntent();
            if (startIntent != null) {
                int position = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast27367_PlaylistManager.getSharedPlaylist();
                showTrack(position);
            }
        }

        // The ad is loaded into the content ad layout again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // White makes applyToolbarTint read the toolbar theme colour until a swatch arrives
        // through onToolbarSwatchReady.
        applyToolbarTint(Color.WHITE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items that the updaters toggle later; share is either promoted
        // to an always-shown action with an icon or removed entirely.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes every visibility from scratch each time the menu is shown or invalidated, not
        // just the items that changed.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to-current needs the service on this playlist and a current index that is set
                // and differs from the shown track, for example current 4 while trackIndex is 2.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isCurrent && index != -1 && index != trackIndex);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // The download items are hidden whenever downloads are disabled or the cache service or
        // playlist is missing.
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        else {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean available = (item != null && item.isDownloadable() && !audioCacheService.isAvailable(uri));
            if (downloadItem != null) downloadItem.setVisible(available && canDownload(uri));
            // Cancel appears here for a queued download as well as an active one.
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(available && isQueuedOrDownloading(uri));
            // Delete appears for any cached file, whether or not the item is downloadable.
            if (deleteItem != null) deleteItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header title is set first; without a cache service or a playlist nothing else is
        // added.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) return;

        AudioItem item = playlist.getItem(trackIndex);
        // Items that play without downloading, either not downloadable or already cached, get
        // play, pause and stop according to playback; downloadable uncached items get the download
        // choices in the else branch.
        if (item == null || !item.isDownloadable() || audioCacheService.isAvailable(getCurrentUri())) {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CTX_MENU_ID_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CTX_MENU_ID_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CTX_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CTX_MENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        else {
            // Download entries need downloads enabled and a state that canDownload accepts.
            boolean enabled = (downloadEnabled && canDownload(getCurrentUri()));
            if (enabled) {
                addMenuItem(menu, CTX_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CTX_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            // Cancel is offered for a queued download as well as an active one.
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(menu, CTX_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            boolean showStreamingOption = false;
            String uri = getCurrentUri();
            if (audioCacheService != null) {
                CacheItem.CacheState status = audioCacheService.getStatus(uri);
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                showStreamingOption =
                        (status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING &&
                                status != CacheItem.CacheState.PAUSED);
            }
            if (showStreamingOption) {
                addMenuItem(menu, CTX_MENU_ID_STREAM, R.string.audio_context_menu_stream);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, CTX_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CTX_MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind reads the cached seekBar field, which is null after onStop until getSeekBar or
        // updateSeekBar finds it again.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CTX_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file, whichever branch ran above.
        if (audioCacheService.isAvailable(getCurrentUri())) {
            addMenuItem(menu, CTX_MENU_ID_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PendingIntent pendingIntent;

        switch (item.getItemId()) {
            case CTX_MENU_ID_PLAY:
            case CTX_MENU_ID_STREAM:
                // Play uses the default mode from preferences; Stream forces STREAM, so an
                // uncached file is streamed instead of downloaded.
                PlayerType type = (item.getItemId() == CTX_MENU_ID_PLAY) ? playerType : PlayerType.STREAM;
                playEpisode(type);
                // Only Play, Stream and a Download-and-play with an existing episode leave the
                // switch by break and reach the analytics call below; every other case returns
                // directly.
                break;
            case CTX_MENU_ID_PAUSE:
                if (isPlayingCurrentTrack()) pausePlayback();
                return true;
            case CTX_MENU_ID_STOP:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.ralsator.souratalkahfmichary.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CTX_MENU_ID_REWIND:
                if (isPlayingThisPlaylist()) {
                    // Seeks the service to 0 and zeroes the stored progress of the playlist's
                    // current item, which can differ from the shown one; the seek bar moves only
                    // when the shown track is the one playing.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            case CTX_MENU_ID_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case CTX_MENU_ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case CTX_MENU_ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", getCurrentUri());
                    // AUTOPLAY false matches the bound path's download call with false as its
                    // second argument.
                    intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CTX_MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, so each download carries its own autoplay target.
                        int requestCode = RequestCodeGenerator.next();
                        pendingIntent = Podcast27367.buildAutoplayIntent(this, playlist, trackIndex,
                                episode.title, requestCode);
                        if (audioCacheService != null) {
                            // The bound path passes the PendingIntent directly; the unbound path
                            // sends it under AUTOPLAY_INTENT together with AUTOPLAY true.
                            audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        }
                        else {
                            intent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", true);
                            intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    // -- Options menu handling ------------------------------------------------------------------------------------- //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Download, delete, stop and rewind follow the same logic as the matching context menu
        // items.
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // A missing playlist or no current index shows a toast instead of switching
                // tracks.
                String message = null;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    else {
                        message = getString(R.string.no_current_track);
                    }
                }
                else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.share: {
                // The text is the episode title, then author, album and date in parentheses as
                // present, then the uri; for example title T, author A and an unparsable date give
                // T (A) followed by the uri.
                String shareText = "";
                // Without a playlist the activity title is shared instead of episode details.
                String activityTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        String contentName = episode.title;
                        String author      = episode.artist;
                        String album       = episode.album;
                        String date        = episode.date;

                        boolean hasAuthor      = (author != null && author.length() > 0);
                        boolean hasAlbum       = (album != null && album.length() > 0);
                        boolean hasDate        = (date != null && date.length() > 0);

                        if (hasAuthor || hasAlbum || hasDate) {
                            contentName += " (";
                            if (hasAuthor) {
                                contentName += author;
                                if (hasAlbum) contentName += ", " + album;
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out of the text
                                    // rather than shown as stored.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        contentName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                contentName += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        contentName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    // With only a date no comma precedes it, and an unparsable
                                    // date leaves the parentheses empty.
                                    contentName += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            contentName += ")";
                        }

                        shareText = contentName + " " + episode.uri;
                    }

                    // With a playlist but no item at trackIndex, shareText stays empty and that
                    // empty text is shared.
                    activityTitle = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, activityTitle));
                startActivity(intent);
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.stop: {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.ralsator.souratalkahfmichary.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        // Fetches the shared playlist if none, shows the saved or requested track, reads the
        // default play mode, then binds both services and registers each receiver once;
        // updateSeekBar runs last but does nothing until the audio service connects.
        super.onStart();
        if (playlist == null) {
            playlist = Podcast27367_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    // A missing TRACK_INDEX extra gives -1, which leaves the screen without a
                    // track.
                    int position = intent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1) {
                        showTrack(position);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent is only bound here, not started, unlike the cache service below;
        // playback requests start the audio service later through startAndBind.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.ralsator.souratalkahfmichary.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILE);
        }

        // Each receiver is created and registered only when null; onStop sets them back to null,
        // so every restart registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ralsator.souratalkahfmichary.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ralsator.souratalkahfmichary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ralsator.souratalkahfmichary.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ralsator.souratalkahfmichary.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ralsator.souratalkahfmichary.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ralsator.souratalkahfmichary.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Switches to the shared playlist when there is one and shows the requested track; a
        // missing TRACK_INDEX leaves the screen as it was.
        if (intent != null) {
            setIntent(intent);
            Playlist sharedPlaylist = Podcast27367_PlaylistManager.getSharedPlaylist();
            if (sharedPlaylist != null) {
                playlist = sharedPlaylist;
            }
            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if (position != -1) {
                showTrack(position);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track index is saved; the playlist is fetched again from the playlist manager
        // on the next start.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void showTrack(int index) {
        // Indexes without an item are ignored, leaving trackIndex and the views unchanged;
        // otherwise the title, position, date and description are filled, then cache status,
        // duration, stored progress, menus and service state are refreshed in that order.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String trackText = "";
                String description = item.description;
                String dateStr = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // Dates are shown relative to now with minute resolution and abbreviated
                        // units; a date DateParser cannot parse is shown as its stored text.
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateStr = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is one-based, for example trackIndex 0 in a playlist of 5
                    // passes 1 and 5 to x_of_y.
                    trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateStr);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description falls back to the no_description string, while an empty
                    // one is shown as it is.
                    if (description == null)
                        description = getString(R.string.no_description);
                    descriptionTextView.setText(description);
                }

                String artistText = "";

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                if (artistText.length() > 0) {
                    if (artistHeading  != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine     != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading  != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine     != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                updateCacheStatus(item.uri);
                // The download bar stays only while this episode's cache status is DOWNLOADING.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // A duration of 0 or less leaves the previous total time and seek bar maximum in
                // place.
                if (item.duration > 0) {
                    showTotalTime(TimeFormat.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The saved seek position is restored after the duration sets the seek bar
                // maximum, so the previous track's maximum does not cut it, and before
                // syncWithService may overwrite both with live values from the service.
                restoreSeekProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();

                String activityText = getActivityTitleForAnalytics();
                String labelText = "Podcast (" + ActivityUtils.getIndexLabel(this, activityIndex) + ")";
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Saves the cache, then unbinds both services, clears their references and unregisters all
     * three receivers; the view fields are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving runs first, while audioCacheService is still set; the unbind below sets it to
        // null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // A pending bind request also holds the connection, so it is unbound even before
        // onServiceConnected has run.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropped so getSeekBar and the status helpers look the views up again after a restart;
        // progressUpdater also stops on the null seekBar.
        statusTextView = null;

        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ends blinking when playback is running.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
            // The label stays shown, even when the last blink had hidden it.
            if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        // Does nothing until showCurrentTime has found timeCurrentView, so a screen that has never
        // shown a time does not blink.
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

}
