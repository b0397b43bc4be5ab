/*
 * Runs one MediaPlayer at a time over the current Playlist, driven by the action intents in
 * onStartCommand and by the player's prepared, completion and error callbacks. A PLAY that names
 * another playlist is parked as pending, and the load intent it carries is sent. The static
 * onPlaylistLoaded and onPlaylistExpanded reach the instance through runningService and start the
 * parked request on the main thread once the ids match. play releases the old player, picks a data
 * source and prepares asynchronously, and onPrepared seeks and starts. Every state change goes
 * through setState, which copies it into the playlist, broadcasts it and drives the position
 * ticker and the foreground notification.
 */
package com.ralsator.souratalkahfmichary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, the file
 * that the download cache holds for the item's URI, or else the URI itself. The screens bind to
 * it (action START) and start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it tells them
 * of its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The states move Stopped to Preparing in play, Preparing to Playing in onPrepared, and
     * Playing to Paused and back through PAUSE and PLAY; stop and fail return any state to
     * Stopped.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.ralsator.souratalkahfmichary.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * This is the channel id for Android O and later; buildNotification creates the channel before
     * it is used.
     */
    private static final String NOTIFICATION_CHANNEL = "playback";
    /**
     * Every startForeground uses this one id, so each new Playing state replaces the notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /** The download cache whose files are played instead of streaming their URIs. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' calls. */
    private static volatile AudioService runningService;

    /** The screens reset it to 0 whenever they hand over a playlist or command playback. */
    public int retryCount;
    /** The screen that plays, from PLAY's PLAYER_TYPE: 0 = Audio220490's list, 2 = the podcast episode. */
    public int playerType;
    /** Index of the track being played in the playlist; -1 before the first. */
    public volatile int currentTrackIndex = -1;

    /**
     * This is replaced by setPlaylist, which a pending load also calls; any method that uses it
     * more than once copies it to a local first.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    private volatile AudioItem currentItem = AudioItem.empty();
    /**
     * release resets these three flags, and play sets streaming or playingCached to match the data
     * source it picked.
     */
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile boolean playingCached;
    private boolean autoPlay;
    private String nowPlayingText = "";
    /**
     * A new player is made for each track, and release sets it back to null. Playing and Paused
     * are only set while this field is non-null, so PAUSE and resume call it without a check.
     */
    private MediaPlayer player;
    /** Where to start the track once it is prepared, in ms. */
    private int startPosition;
    /** A playlist that a PLAY waits for, and where to play it when it comes. */
    private String pendingPlaylistId;
    /**
     * These two are only used while pendingPlaylistId is non-null, and each later PLAY that waits
     * for a playlist overwrites them.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;
    /**
     * The Handler is bound to the main looper, so the ticker and the pending-playlist runnables
     * run on the same thread as the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * While Playing, it broadcasts the position once a second and reposts itself. On the first
     * check after it leaves Playing, it stops reposting.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                intent.putExtra(EXTRA_FILE, currentItem.uri);
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static field lets playWhenPending, which receives only a Playlist, find the live
        // instance.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        release();
        // The field is cleared only when it still points at this instance, so a newer instance
        // stays reachable.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Each PLAY overwrites playerType, including a PLAY that only waits for its playlist.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // There are four cases. A different playlist is parked; a track that is not current is
            // played; the current track, when paused, resumes; the current track while it is
            // preparing or playing is left alone.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: ask its manager to load it, and play once it comes
                // through onPlaylistLoaded or onPlaylistExpanded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingSeekTo = seekTo;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent, the request stays parked until that playlist's manager
                // reports a load or an expansion of the same id.
                if (loadIntent != null) {
                    try {
                        // If the PendingIntent was cancelled, the parked request waits with no
                        // load on its way.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (!isOnTrack(index)) {
                // An index of -1 means no track was chosen. Resetting to -1 and calling next makes
                // the playlist pick its own first track. With no playlist, play(-1) returns at
                // once.
                if (index == -1 && playlist != null) {
                    // No track chosen yet: the first track of the play order.
                    playlist.setCurrentIndex(-1);
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    index = playlist.getCurrentIndex();
                }
                // play does nothing when the playlist returns no item for the index.
                play(index, seekTo);
            } else if (playbackState == PlaybackState.Paused) {
                // The paused player is already prepared, so it resumes without any new
                // preparation.
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE that comes while the track is still Preparing is ignored.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no track to move to, playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The result of previous is not checked, so the track at whatever index previous
                // leaves current is played from the start.
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // After the process is killed, the service is not recreated until another intent starts
        // it.
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        playWhenPending(playlist);
    }

    /** Called by a playlist manager's worker thread when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        playWhenPending(playlist);
    }

    /**
     * Callers run on worker threads, so the match and the play are posted to the main thread.
     * Loads of other playlists, and loads that come after the service is gone, are dropped.
     */
    private static void playWhenPending(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex, service.pendingSeekTo);
                }
            }
        });
    }

    /** Whether the track at this index is the one being prepared, played or paused. */
    private boolean isOnTrack(int index) {
        // Both the index and the item's URI must match. A reloaded playlist that now holds another
        // URI at the same index restarts playback instead of resuming.
        return playbackState != PlaybackState.Stopped && index == currentTrackIndex && playlist != null
                && currentItem.isSameAs(playlist.getItem(index));
    }

    private void play(int index, int seekTo) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Releasing first stops the old player and its ticker before any of the new track's state
        // is set.
        release();
        list.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        startPosition = seekTo;
        // A track with title "Intro" shows "Intro"; a track without a title shows its URI.
        nowPlayingText = item.title != null ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens get Preparing before TRACK_CHANGED and the new now-playing text.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // When no map is registered under this file name, episodes stream from their URIs.
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(CACHE_FILE);
        try {
            if (item.isAsset()) {
                String folder = list.folder;
                // With folder "audio" and URI "a.mp3" the asset path is "audio/a.mp3". With a null
                // or empty folder it is just "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                // MediaPlayer does not need the descriptor once setDataSource returns, so
                // try-with-resources closes it right away.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            } else if (cacheMap != null && cacheMap.isAvailable(item.uri)) {
                player.setDataSource(cacheMap.getFilePath(item.uri));
                playingCached = true;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // prepareAsync returns at once, and onPrepared or onError follows later on the
            // player's callback thread.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // prepared is set before the seek so that getCurrentPosition and getDuration start
        // answering.
        prepared = true;
        // A startPosition of 0 plays from the beginning. PLAY's SEEK_TO sets it, and so does a
        // seekTo made while the track is preparing.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // TRACK_ENDED marks an automatic advance, unlike the MANUAL reason that NEXT passes. When
        // the playlist reports no next track, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Ends a track that cannot be played with ERROR, then Stopped. */
    private void fail() {
        release();
        // The message fills the track's now-playing text into the error_unable_to_play format.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, nowPlayingText)));
        setState(PlaybackState.Stopped);
        // stopSelf ends only the started state, so screens that are still bound keep the service
        // alive.
        stopSelf();
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * release can be called any number of times; the null check skips the player when it is
     * already gone.
     */
    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        playingCached = false;
    }

    /**
     * Keeps the playlist's state in step, tells the screens, runs the position ticks while
     * playing and keeps the service in the foreground while a track is prepared or played.
     */
    private void setState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            // The state is mirrored into the playlist so that holders of the playlist see the same
            // state.
            list.playbackState = state;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
        // Removing before reposting keeps at most one ticker chain queued.
        handler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000);
            // Calling startForeground on each Playing state refreshes the notification with the
            // current now-playing text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    /** Shows the now-playing text and opens the playlist's activity. */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        Playlist list = playlist;
        if (list != null && list.className != null) {
            Intent intent = new Intent().setClassName(this, list.className).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track being played, or AudioItem.empty(); never null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the track plays from its URI over the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether the track plays from a file in the download cache. */
    public boolean isPlayingCached() {
        return playingCached;
    }

    /** In ms; -1 before the player is prepared. */
    public int getCurrentPosition() {
        // The prepared check also ensures that the player is not null.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 before the player is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the prepared track, or sets where a track being prepared will start. */
    public void seekTo(int milliseconds) {
        // When no track is playing, the stored position is overwritten by the next play, so it has
        // no effect.
        if (prepared) {
            player.seekTo(milliseconds);
        } else {
            startPosition = milliseconds;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
