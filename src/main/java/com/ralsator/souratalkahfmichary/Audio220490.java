package com.ralsator.souratalkahfmichary;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player screen: lists the playlist tracks and controls playback through AudioService.
 */
public class Audio220490 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.OnItemClickListener,
        TrackAdapter.OnItemContextMenuListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    // Abstracts away most of the theme-dependent stuff
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Base swatch color painted behind the music controls by onToolbarSwatchReady; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and several paths compare it with the no_track string to decide
     * whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Builds the "listening to" share text for one item. With a title, a parenthesized list of
     * album, artist and year is appended in that order, joined by ", " and skipping empty parts:
     * title "A", no album, artist "B", year "2001" gives "A (B, 2001)". A remote item also gets a
     * space and its URI. Without a title the URI alone is used, and a null item gives an empty
     * description; in every case the result is wrapped in the listening_to format string.
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // No parentheses at all when album, artist and year are all empty, so a title-only
                // item yields just its title.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                // Remote items carry their URI after the text, so the shared message includes the
                // address of the stream or file.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // An untitled item falls back to its URI; with no URI either, the description
                // stays empty.
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy; because binding
     * is asynchronous, almost every control path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * The three receivers below are created and registered in onStart and unregistered and nulled
     * in onStop, so a non-null value means "currently registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service object from cacheServiceConnection; while it is null, download and delete
     * requests fall back to starting AudioCacheService with an intent, and cancel and
     * progress-reset requests are skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

    // Track info is fetched by one of 3 different tasks based on track type (live stream, asset file, other)
    private View trackInfoView; // For track info dialog
    /**
     * Vertical scroll of the track-info dialog; saved while the dialog shows, restored in onCreate
     * and reapplied after the description text is set, and reset to 0 whenever fresh track info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by setTrackInfo, written to the saved-state bundle and
     * read back in onCreate, so the info dialog can be rebuilt with the same content after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem; // For dialog task
    MetadataTask trackInfoTask; // For dialog task

    /**
     * URI of the last item whose metadata fetch delivered null; written from a posted runnable and
     * read when a new fetch is prepared, and isDifferentFromLast uses it to skip refetching that
     * live stream.
     */
    volatile String lastBadUrl;

    /**
     * Also written to and restored from the saved-state bundle, and checked by onRestart and
     * onStop to decide whether to reload or save the playlist file.
     */
    private boolean playlistExpandable; // Set in onCreate
    private boolean autoPlayFirst;  // Plays the first track once the playlist and the service are ready
    private boolean retaining;      // Set while the activity is being recreated for a configuration change
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Read by onCreateOptionsMenu: if the animation was requested before the menu existed, it is
     * started as soon as the refresh item is found.
     */
    private boolean refreshPending; // Start animation when ActionBar ready
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, otherwise
     * the item is removed from the menu.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo; // Whether the track info dialog is showing

    /**
     * The list shown here. It is replaced when the playlist manager reports a load or expansion,
     * and by the service's own instance when onServiceConnected finds both are the same playlist.
     */
    private Playlist currentPlaylist;

    private CacheController cacheController;
    /**
     * Views below are looked up lazily with findViewById and cached; onStop nulls seekBar and
     * trackTitleView, and playTrack nulls trackTitleView, so they are looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource of the app title, filled once in onCreate and used as the share text when no track
     * description is available.
     */
    int defaultTitleRes = -1;
    /**
     * Both pending values travel through the permission dialogs and results; -1 in either means
     * there is nothing to resume.
     */
    private int pendingRequestCode = -1; // Keep track of request when asking for permission to write settings
    private int pendingTrackIndex = -1;  // Keep track of request when asking for permission to write settings

    private PlayerType playerType = PlayerType.STREAM; // Read from preferences in onStart

    private Toast toast = null;

    private int primaryColor = 0xDFFFFFFF;    // For icons and text
    private int secondaryColor = 0xDFFFFFFF;  // For grayed out icons and text

    /**
     * serviceBindPending stops onStart or playTrack from issuing a second bindService before
     * onServiceConnected sets serviceBound; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Feature switches, all true here; they decide which context menu entries onItemContextMenu
     * adds and which selections onContextItemSelected acts on, with the ringtone entry also
     * needing telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink; flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; metadata callbacks
     * use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;  // Assigned in lifecycle onCreate from extra

    /**
     * Maps a RingtoneManager type to the display name used in the error toasts of setAsSound. Any
     * value other than the three handled types throws IllegalArgumentException, so callers may
     * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resid);
    }

    /**
     * Second stage of setting a sound, after the write-settings check. Without the storage
     * permission it either shows a rationale dialog whose OK button asks for it, or asks at once;
     * the answer arrives in onRequestPermissionsResult keyed by the same request code. With the
     * permission already granted it calls setAsSound directly and clears the pending values.
     */
    private void requestAndSetSound(int requestCode, int trackIndex) {
        // Remember the request so it can be retried once the permission has been granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Describe why we need permission before actually requesting it
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button asks the system; it reuses pendingRequestCode,
                        // which equals requestCode here, so the result can be mapped back to a
                        // sound type. Every other button, including an unexpected value, clears
                        // the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio220490.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // If user explicitly cancels while prompting or after, this is handled here
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Show dialog describing why we need to write to storage
                showMessageDialog(getString(R.string.file_save_permission_request),clickListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown directly, with the menu
                // group as the permission request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code is the context menu group of the chosen sound type
            switch (requestCode) {
                case ContextMenuItem.SET_AS_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ContextMenuItem.SET_AS_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ContextMenuItem.SET_AS_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the attempt, so a later onActivityResult has nothing to resume.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound. Checks run in order: external storage
     * mounted, a playlist present, the index valid and holding an item, the item not a live
     * stream, and telephony present when the type is TYPE_RINGTONE; each failure shows a toast
     * explaining it. On success SetRingtoneService is started with the item, the playlist folder
     * and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        // Setting file as ringtone fails if storage unavailable, so perform test
        if (hasStorage()) {
            AudioItem item = null;
            if (currentPlaylist != null) {
                // An index outside the playlist leaves item null and is reported as a failure to
                // get the selected item.
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as ringtone, notification or alarm sound
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone can't be set on a device without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralsator.souratalkahfmichary.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralsator.souratalkahfmichary.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.ralsator.souratalkahfmichary.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Explain why we can't do it
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The write-settings check exists only from API 23 (M), so older versions are treated as
     * allowed; from M onward the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowWrite = Settings.System.canWrite(this);
        }

        return allowWrite;
    }

    /**
     * Asks the user to allow writing system settings before a sound can be set. The pending
     * request is stored first; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult later rechecks canWriteSettings and resumes through
     * requestAndSetSound with the stored values. Cancel, any other button, or dismissing the
     * dialog clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Describe why we need permission before actually requesting it
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings entry of this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.ralsator.souratalkahfmichary"));
                        startActivityForResult(intent, 50); // Request code == 50
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // If user explicitly cancels while prompting or after, this is handled here
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show dialog describing why we need to write settings
        showMessageDialog(getString(R.string.write_settings_permission_request),clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * separate cancel listener covers back-press or outside-touch dismissal, which triggers
     * neither button.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService; success and error are both accepted
     * without changing this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.souratalkahfmichary.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if ("com.ralsator.souratalkahfmichary.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }

    /**
     * Applies the service's local broadcasts to this screen's controls. Every broadcast is ignored
     * unless the service plays the same playlist as the one shown, so playback started from
     * another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Only the playlist shown here updates the UI
                return;
            }
            if ("com.ralsator.souratalkahfmichary.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.STATE");
                intent.getIntExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the track name and the pause button at once, with the time
                    // reset to 0:00 until positions arrive.
                    case Preparing:
                        if (audioService != null) {
                            // Show name of track while preparing
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Update as if playing
                        updatePlayPause(true);
                        stopTimeBlink();
                        // Clear and show zero time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Update as not playing
                        updatePlayPause(false);
                        stopTimeBlink();
                        // The title is cleared only when it does not already show no_track, so
                        // that placeholder stays visible after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls sets the seek bar maximum, position and times and
                        // restarts the one-second progress loop.
                        updateControls();
                        updatePlayPause(true);
                        // Cancel blink timer
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Pausing shows the play button and starts blinking the current time;
                        // Playing, Stopped and Preparing each stop the blink.
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so they show the new playback state;
                // recyclerView is set in onCreate and used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralsator.souratalkahfmichary.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra drives both the seek bar and the time label; a missing
                    // extra reads as 0.
                    int currentPosition = intent.getIntExtra("com.ralsator.souratalkahfmichary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.formatTime(currentPosition));
                }
            } else if ("com.ralsator.souratalkahfmichary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Use now playing text as status line
                String nowPlaying = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. Otherwise, if the service is stopped
                // and the title is not already no_track, the text is replaced by an empty title so
                // a stale name is not shown after stopping.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Stopped, so clear the title
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ralsator.souratalkahfmichary.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed
            } else if ("com.ralsator.souratalkahfmichary.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a broadcast without a message
                // changes nothing.
                String title = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED replace the shown playlist with
     * the manager's current one, NOT_LOADED starts an expansion instead, and ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update current playlist
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Modes are read before the swap; because getShuffleMode and getRepeatMode prefer
                // the saved preferences, the user's choices carry over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // If loaded into current playlist manager, replace ours with that
                Playlist playlist = Audio220490_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Set player properties
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;
                    // Gives the service the new list while keeping its current track when it plays
                    // the same playlist; see applyPlaylistToService.
                    applyPlaylistToService(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a loaded list is saved back here; an expanded list is written by the
                    // manager itself because expandPlaylist requests SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // When the service was on the old version of this list or had none, it now
                    // plays from the new instance with its retry count reset.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    // Controls are rebuilt, and the blink resumes if the service is paused on this
                    // list.
                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // Blink the time while paused
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the track resources
                // through expandPlaylist.
                expandPlaylist();
            } else if ("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update current playlist
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // If expanded into current playlist manager, replace ours with that
                Playlist playlist = Audio220490_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Set player properties
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;
                    applyPlaylistToService(currentPlaylist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops whether or not the manager had a playlist to hand
                // over.
                stopRefreshAnimation();
            } else if ("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts; it takes no action on this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // No action needed
        }
    }

    // Keeps displayed time current and calls itself on a delay while it is playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // -1 means the service has no position yet; the label then shows 0:00 and the seek
                // bar clamps the negative progress to its minimum.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // Reposted only while the service is playing, so the loop ends on its own after a
                // pause or stop; updateControls starts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Runs when the bind completes. It takes the service from the binder, refreshes the controls
     * and blink, then reconciles playlists: a service without tracks receives the local list, a
     * service on the same playlist has its instance adopted here and given to the adapter, and a
     * service on another playlist is left alone. Any auto-play request recorded in onCreate runs
     * afterwards.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The instance comes from the binder's serviceReference and may be null; the null
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Blink the time while paused
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist listFromService = audioService.getPlaylist();
                if (listFromService == null || listFromService.size() == 0) {
                    // Service has no playlist, so apply local playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Is service playing the same as our restored playlist?
                    if (currentPlaylist.isSamePlaylist(listFromService)) {
                        // Same playlist, so take over the one from the service
                        currentPlaylist = listFromService;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Reflect playlist changed in local UI
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listFromService);
                        }
                    }
                }

                // An explicit track from the launching intent wins over auto-playing the first
                // track; both requests are cleared so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed now that the service is available as a source for the modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. While it is connected, downloads, deletes, cancels and
     * progress resets call the service object directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A null service reference would fail here. The cache shared by all audio screens
            // becomes current, and this screen's own cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio220490_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            cacheServiceBound = false;
            // cacheController is dropped together with the cache connection.
            cacheController = null;
        }
    };

    /**
     * Rebuilds the whole control strip from the service state. When no service is bound or it
     * plays another list, the seek bar is disabled, times show 0:00, the title shows no_track and
     * the play button is shown. Otherwise the seek bar is enabled, and for a prepared player its
     * maximum, title, current and total times are filled in and the progress loop is started while
     * playing; the seek listener and play/pause buttons are set last.
     */
    private void updateControls() {

        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPause(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Update as not playing
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are redrawn so none of them shows a playing state for a list the service is
                // not playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                // Only a prepared player has a duration; before that the seek bar stays at 0 with
                // no new maximum.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update track name if it has not already been set because user connected after starting a track
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // This call returns -1 if not yet playing or buffering
                    int currentPosition = audioService.getCurrentPosition();
                    String time;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormat.formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00, e.g. before a stream reports its length.
                    if (duration != -1) {
                        time = TimeFormat.formatTime(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Programmatic setProgress calls
                // from broadcasts also reach onProgressChanged but with isFromUser false, so only
                // user drags seek the player; the drag seeks only when the service plays this
                // list, while the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean isFromUser) {
                        if (isFromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormat.formatTime(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // The pause button shows only while the service reports playing.
                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, reshuffling it for SHUFFLE, and then to the
     * service's list. When both lists can share an order, the local shuffle order is copied so the
     * two play in the same sequence; otherwise the service's list is shuffled on its own. The
     * icon, the saved preference and an optional toast follow.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        // If shuffle on, build list
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // If the service has a playlist, update its shuffle mode too
        Playlist remotePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (remotePlaylist != null) {
            remotePlaylist.playlistMode = shuffleMode;
            boolean copied = false;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // Sharing needs a local order and either an empty service list or equal sizes:
                    // a 12-entry local order and a 12-item service list share the order, while a
                    // 10-item service list is shuffled separately.
                    if (currentPlaylist != null
                            && currentPlaylist.shuffleOrder != null
                            && (remotePlaylist.items == null || remotePlaylist.items.size() == 0 || currentPlaylist.shuffleOrder.size() == remotePlaylist.items.size())) {
                        // Share the local shuffle order so both lists play in the same order
                        remotePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        copied = true;
                    }

                }
                if (!copied) {
                    // Can't share shuffle order, so shuffle the service's list on its own
                    remotePlaylist.shuffle();
                }
            }
        }
        // The icon is updated before saving, so the button reflects the new mode even if no
        // preferences are available.
        updateShuffleIcon(shuffleMode);

        // Saved in the getPrefs file, which getShuffleMode reads before any other source.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service, whichever list it plays, and to the local list, then
     * updates the icon, saves the choice in the getPrefs file and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * The saved preference comes first; since readSavedShuffleMode supplies SEQUENTIAL when
     * nothing is stored, the playlist, service and default fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = DEFAULT_PLAYLIST_MODE;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, which defaults to OFF when nothing is
     * stored, then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = DEFAULT_REPEAT_MODE;
            }
        }
        return repeatMode;
    }

    /**
     * A missing key yields the default mode's name; a stored name that matches no PlaylistMode
     * makes valueOf throw.
     */
    private Playlist.PlaylistMode readSavedShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE, DEFAULT_PLAYLIST_MODE.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * A missing key yields the default OFF; a stored name that matches no RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, DEFAULT_REPEAT_MODE.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's own preferences, which are separate from the getPrefs file. When no row is
     * fully visible, e.g. an empty list, the method returns -1 and 0 is stored. Called from
     * onPause and before a refresh rebuilds the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_SCROLL_STATE, listIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when none was saved;
     * refreshList calls it after each adapter update so a reload keeps the user's place.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_SCROLL_STATE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralsator.souratalkahfmichary.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingCurrentPlaylist() {
        // Check that we have a current audioService, and that the playlist shown here is the one it plays
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The argument means "playing". The pause button replaces the play button only when it is true
     * and the service is on this list: passing true while the service plays another list still
     * shows the play button.
     */
    private void updatePlayPause(boolean playPauseVisible) {
        boolean visible = playPauseVisible && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshAnimation() {
        // If ActionBar not ready refresh is pending and will be started later,
        // otherwise start or restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clearing refreshPending here also keeps onCreateOptionsMenu from restarting the animation
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The blinker may have left the time hidden, so it is made visible again; nothing happens
     * until the time view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time on and off while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Plays the tapped row; a negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id of each entry names the action and the item id
     * carries the row index, which onContextItemSelected reads back. An index outside the playlist
     * yields an empty menu, and the ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {

        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuItem.TRACK_INFO, index, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ContextMenuItem.SET_AS_RINGTONE, index, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuItem.SET_AS_NOTIFICATION, index, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuItem.SET_AS_ALARM, index, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled) {
                menu.add(ContextMenuItem.SHARE_ITEM, index, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes the row current locally and, when both the adapter item and the service exist, gives
     * the service this playlist and sends it a play intent for that index. Without a bound service
     * it binds with the same intent; otherwise the controls are rebuilt at once. With no service
     * only the local current index moves.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The action string comes from the service, so the intent matches what it expects for
            // play.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio220490.this, audioService.getClass());
            // Extras don't support lists or arrays, so playlist must be handled by service.
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager service. An empty playlist
     * with the current modes is built and published with setCurrentPlaylist for the manager to
     * fill, and the resource array ids and file name are passed as extras. The result comes back
     * as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        // Asks the playlist manager service to build the playlist from the track resources
        Intent intent = new Intent("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio220490_PlaylistManager.class);

        String ownerClassName = getClass().getName();
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same name as the playlist built from resources in onCreate.
        builder.name = "Audio220490/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = ownerClassName;

        Playlist builtPlaylist = builder.build();
        Audio220490_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220490_track_files);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220490_track_titles);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220490_track_descriptions);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220490_track_types);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILENAME", "Audio220490_playlist.json");
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands a playlist to the service.
     */
    private void applyPlaylistToService(Playlist playlist) {
        // Hands the playlist to the service, keeping the track the service is on if it plays the same list
        if (audioService != null && playlist != null) {
            Playlist remotePlaylist = audioService.getPlaylist();
            if (remotePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is not equal to currentPlaylist, this looks for the
                // service's current track in the incoming playlist. If the service plays a
                // different list altogether (isSamePlaylist false), nothing is handed over and the
                // service keeps its own playlist.
                if (!remotePlaylist.isEqualTo(currentPlaylist)) {
                    if (!remotePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: if the service's list is on index 3 and that item equals the
                    // service's current item, 3 is reused. Otherwise the current item is searched
                    // in the incoming list by item and then by URI, giving -1 when it is absent;
                    // -1 leaves the incoming list's current index unchanged.
                    int index = remotePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(remotePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The incoming list takes the service's playback state so the rows show it
                // correctly.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist or its list equals currentPlaylist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Publishes currentPlaylist as the manager's current list and asks the manager to write it to
     * the playlist file; the PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.action.SAVE",
                null,
                this,
                Audio220490_PlaylistManager.class);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILENAME", "Audio220490_playlist.json");
        Audio220490_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file if it is newer than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.action.LOAD",
                null,
                this,
                Audio220490_PlaylistManager.class);
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.FILENAME", "Audio220490_playlist.json");
        intent.putExtra("com.ralsator.souratalkahfmichary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter the first time, with this activity as click and context-menu listener,
     * or gives the existing adapter the new playlist, then restores the scroll position. A pending
     * auto-play runs only when the service is stopped, or paused on a different list, so a session
     * already on this list is not restarted; the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, currentPlaylist));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            // Example: with autoPlayTrack 2 and the service paused on this same list, nothing
            // plays and autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playingCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Colors the control strip. The primary color comes from the swatch, or for -1 from the
     * contrast color of the toolbar theme's background; when the theme attribute is missing it
     * keeps its previous value. The secondary color starts equal to the primary and is adjusted
     * against the theme background when available. Playback buttons, title and times use the
     * primary color, and the shuffle and repeat indicators use the secondary one.
     */
    private void applyToolbarColors(int swatchColor) {
        // -1 means no swatch color, so derive the color from the toolbar theme
        if (swatchColor == -1) {
            int colorTypeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (colorTypeResId != 0) {
                int themeResId = ThemeUtils.getThemeBackgroundColor(this, colorTypeResId);
                primaryColor = ThemeUtils.getContrastColor(themeResId);
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int colorTypeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (colorTypeResId != 0) {
            int themeResId = ThemeUtils.getThemeBackgroundColor(this, colorTypeResId);
            secondaryColor = ThemeUtils.getSecondaryContrastColor(themeResId, primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    /**
     * Handles the control-strip buttons. Play, pause and stop go through the service only when it
     * is bound; previous and next fall back to moving the local selection when the service plays
     * another list; the shuffle and repeat indicators change the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over first so the track index sent next refers to it;
                // with no playlist, index 0 is sent.
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio220490.this, audioService.getClass());
                int currentTrack = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio220490.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio220490.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list it moves to the previous track; otherwise only the
            // highlighted current index changes, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio220490.this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio220490.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio220490.this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                // The local advance is flagged MANUAL, as a user-requested move.
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio220490.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on; any other mode turns it off.
            switch (getShuffleMode()) {
                case SEQUENTIAL:
                    // Turn it on
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts on a row context-menu choice: the group id selects the action and the item id is the
     * row index set in onItemContextMenu. An item id of -1 and unknown groups go to the base
     * class; everything handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            case ContextMenuItem.TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // The remembered item is read by onPrepareDialog for the progress dialog,
                        // which starts the metadata fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case ContextMenuItem.SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings check comes first; requestAndSetSound then handles the
                    // storage permission before setting the sound.
                    if (canWriteSettings()) {
                        requestAndSetSound(ContextMenuItem.SET_AS_RINGTONE, index);
                    } else {
                        // Prompt to grant permission and handle failed attempt
                        requestWriteSettingsAndSet(ContextMenuItem.SET_AS_RINGTONE, index);
                    }
                }
                break;
            case ContextMenuItem.SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetSound(ContextMenuItem.SET_AS_NOTIFICATION, index);
                    } else {
                        // Prompt to grant permission and handle failed attempt
                        requestWriteSettingsAndSet(ContextMenuItem.SET_AS_NOTIFICATION, index);
                    }
                }
                break;
            case ContextMenuItem.SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetSound(ContextMenuItem.SET_AS_ALARM, index);
                    } else {
                        // Prompt to grant permission and handle failed attempt
                        requestWriteSettingsAndSet(ContextMenuItem.SET_AS_ALARM, index);
                    }
                }
                break;
            case ContextMenuItem.SHARE_ITEM:
                if (!shareItemEnabled) {
                    break;
                }
                String description = "";
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        description = getTrackDescription(audioItem);
                        // Falls back to a message built from the app title.
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, AppUtils.getTitle(this, defaultTitleRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case ContextMenuItem.PLAY_FROM_CACHED_URL:
                // Downloads a track and then plays it. The play intent carries the index, playlist
                // id, manager prefix and title, plus a second PendingIntent that reloads the
                // playlist file; the cache service receives the play PendingIntent with the
                // download request, directly when bound or through a DOWNLOAD intent otherwise.
                if (currentPlaylist != null) {
                    AudioItem autoPlayItem = currentPlaylist.getItem(index);
                    if (autoPlayItem != null && autoPlayItem.isDownloadable() && !autoPlayItem.type.isLiveStream()) {
                        // This item is downloaded, then played
                        String trackId = autoPlayItem.uri;
                        // Each PendingIntent gets a fresh request code: with flags 0, an existing
                        // PendingIntent that differs only in extras would otherwise be returned
                        // with its old extras.
                        int reqCode = RequestCodeGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String titleKey = autoPlayItem.title;

                        Intent openPlaylistIntent = new Intent("com.ralsator.souratalkahfmichary.audio.action.PLAY", null, Audio220490.this, AudioService.class);

                        openPlaylistIntent.putExtra("com.ralsator.souratalkahfmichary.extra.TRACK_INDEX", index);
                        openPlaylistIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            openPlaylistIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYLIST_ID", playlist.id);
                        }

                        openPlaylistIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYLIST_MANAGER_PREFIX", Audio220490_PlaylistManager.getPrefix());
                        if (titleKey != null && !titleKey.isEmpty()) {
                            openPlaylistIntent.putExtra("com.ralsator.souratalkahfmichary.extra.TITLE", titleKey);
                        }

                        // Lets the service reload the playlist
                        Intent loadPlaylistIntent = Audio220490_PlaylistManager.createLoadIntent(Audio220490.this, "Audio220490_playlist.json");
                        int loadRequestCode = RequestCodeGenerator.next();
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);

                        openPlaylistIntent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, openPlaylistIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // Cache service fires the pending intent when the download is complete
                                audioCacheService.startDownload(autoPlayItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", trackId);
                                downloadIntent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ContextMenuItem.REQUEST_CREATE_CACHE_DOWNLOAD:
                // Starts a download without auto-play for downloadable, non-live items; directly
                // when the cache service is bound, otherwise through a DOWNLOAD intent.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralsator.souratalkahfmichary.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case ContextMenuItem.CANCEL_CACHE_DOWNLOAD:
                // Cancelling needs a bound cache service; otherwise the choice does nothing.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case ContextMenuItem.PLAY:
            // Play and resume both restart through playTrack.
            case ContextMenuItem.RESUME:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ContextMenuItem.PAUSE:
                // Pause and stop act only when the row is the service's current track on this
                // list.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio220490.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ContextMenuItem.STOP:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio220490.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ContextMenuItem.REWIND:
                // On the service's current track this seeks to 0 and resets the cached progress;
                // on any other row it resets only the cached progress, which needs the cache
                // service. The rows are redrawn when something changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ContextMenuItem.REQUEST_DELETE_CACHE_DOWNLOAD:
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ralsator.souratalkahfmichary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog can refill it before each showing. The fetch dialog is an
     * indeterminate progress dialog whose cancellation stops the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the dialog view and save a pointer to it for the prepare function
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by button or by cancel clears showingTrackInfo, so the dialog is
                        // not restored after recreation.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                // Create dialog; the details are filled in onPrepareDialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonClickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                // Progress dialog shown while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // If canceled, cancel the running track info task
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // removeDialog discards the managed instance, so the next showDialog
                            // creates it again and onPrepareDialog starts a new task.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True only for a non-null location other than lastBadUrl; a null URI gives false, so a live
     * item without a URI gets empty metadata without a fetch.
     */
    private boolean isDifferentFromLast(String trackInfoLocation) {
        return trackInfoLocation != null && !trackInfoLocation.equals(lastBadUrl);
    }

    /**
     * Ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * One Toast is reused and its text replaced, so quick repeated mode changes show the latest
     * message instead of queuing several; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio220490.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Pins the share item with an icon or removes it, and keeps the refresh item only when
     * needRefreshAction is set, remembering it so that a refresh requested earlier can start its
     * animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Before each showing, checks the submenu entry that matches the current shuffle and repeat
     * modes, so each group behaves like a set of radio buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null) {
            SubMenu subMenu = submenu.getSubMenu();
            if (subMenu != null) {
                final int subMenuItemId =
                        getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    // Simulate a radio button
                    subMenuItem.setChecked(true);
                }
            }
        }

        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu subMenu = submenu.getSubMenu();
            if (subMenu != null) {
                final int subMenuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    // Simulate a radio button
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle choices leave handled false, so those calls also reach the
     * base class; repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the URI of a remote item; without a prepared service it
                // describes the playlist's current item, and the app title is the last fallback.
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    description = getTrackDescription(currentItem);
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getTitle(this, defaultTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can return to it after the
                // rebuilt list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // Needs a playlist with a current track; otherwise a toast explains there is none.
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Result of the storage permission asked in requestAndSetSound; the request code is the menu
     * group, so it selects the sound type. When granted, setAsSound runs for the stored row; a
     * denial only clears the pending request, which happens for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ContextMenuItem.SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ContextMenuItem.SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ContextMenuItem.SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Once we are finished trying a pending request, clear the saved values
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining is set as the activity is being recreated; onPause sets it back to false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    /**
     * Saves the track-info fetch and dialog state, the refresh flags and the status text; onCreate
     * reads the same keys, so names must stay in step on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            // A fetch still running is saved with its item so onCreate can reload the playlist at
            // once and show the progress dialog again.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken only while the dialog is showing; otherwise the stored
        // value stays.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save visible position in dialog
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * SHUFFLE keeps the current drawable at the primary color; SEQUENTIAL and any other mode set
     * the shuffle drawable in the grayed secondary color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            // Use filter instead of Tint, which is only available on API level 23 or higher
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the repeat drawable, both in the
     * primary color; OFF and any other mode show the repeat drawable in the secondary color. The
     * final color filter replaces any filter set in a case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch(mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            // Use filter instead of Tint, which is only available on API level 23 or higher
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the "material" theme is enabled for this activity.
        return themeHelper.isThemeEnabled(this, "material");
    }

    /**
     * Completes a metadata fetch. The task references are cleared first, then the work is posted
     * to the main thread: the progress dialog is dropped, the fields are filled from the metadata
     * and the info dialog is shown from the top. It is called from task callbacks and from the
     * asset error path.
     */
    private void showTrackInfo(final AudioItem selectedItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(selectedItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A failed fetch gives null: its URL is skipped from now on.
                    if (metadata == null) lastBadUrl = selectedItem.uri;
                }
            });
        }
    }

    /**
     * Fills the fields the info dialog shows from an item and its metadata.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // empty() is compared by identity. Only a live stream's metadata has a Shoutcast section;
        // a file's metadata gives its tags.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title follows the item title after a blank line, e.g. "Station",
            // newline, newline, "Song"; otherwise the item title stands alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastInfo = !item.type.isLiveStream() ? "" : new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year come from the file's tags; a row stays hidden when its tag is empty.
        trackInfoArtist = metadata != null ? metadata.artist : "";
        trackInfoAlbum = metadata != null ? metadata.album : "";
        trackInfoYear = metadata != null ? metadata.year : "";
        // The description comes from the item itself, whatever the metadata.
        trackInfoDescription = item.description;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet; once
        // allowed, the stored request resumes with the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission not granted, so clear the pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the managed dialogs before each showing. For the info dialog, the title falls back to
     * track_has_no_title, and each of the artist, album, year, stream and description sections
     * shows its heading, line and text only when its value is non-empty. For the fetch dialog, a
     * metadata task is picked by item type: ShoutcastMetadataTask for live streams,
     * AssetMetadataTask for assets and UrlMetadataTask for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped while showingTrackInfo is false, e.g. after the dialog was closed.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Adjusting the scroll view can only happen here after calling setText
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scroll view to last known position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem localItem = pendingTrackInfoItem; // Local variable needed for callback parameter
                if (localItem != null) {
                    if (localItem.type.isLiveStream()) {
                        // Example: when lastBadUrl equals this URI, no network fetch runs and
                        // empty metadata is shown, which setTrackInfo treats as no metadata,
                        // leaving only the title.
                        if (isDifferentFromLast(localItem.uri)) {
                            pendingTrackInfoItem = localItem;
                            MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                                @Override
                                public void onMetadataReady(StreamMetadata metaData) {
                                    showTrackInfo(localItem, metaData);
                                }
                            };
                            ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{localItem.uri});
                        } else {
                            showTrackInfo(localItem, StreamMetadata.empty());
                        }
                        break;
                    }
                    // Files and URLs share one listener; the result goes through showTrackInfo
                    // either way.
                    pendingTrackInfoItem = localItem;
                    MetadataTask.Listener listener = new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReady(StreamMetadata metaData) {
                            showTrackInfo(localItem, metaData);
                        }
                    };
                    if (localItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset files may be kept in the playlist's folder
                            String uri = localItem.uri;
                            // Example: folder "audio" and URI "t1.mp3" open "audio/t1.mp3"; a null
                            // or empty folder opens "t1.mp3". currentPlaylist must be non-null
                            // here.
                            String uriLocation = currentPlaylist.folder;
                            String path = uriLocation != null && !"".equals(uriLocation) ? uriLocation + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            // We will not get a callback, so clear pending state here
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null metadata makes showTrackInfo show the title only
                                        // and record this URI in lastBadUrl.
                                        showTrackInfo(localItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{localItem.uri});
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player state
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it must be assigned before execute
         * because doInBackground dereferences it.
         */
        Audio220490 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean haveInternet = NetworkUtils.isConnected();
                boolean isWifi = NetworkUtils.isWifi();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no row
                    // matches as current.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Verify that the cached file still exists
                            if (cacheItem.available) {
                                boolean externalAvailable = false;
                                // Without a connection the file counts as absent, so an available
                                // item loses its keep flag; for example, offline with a cached
                                // file present, setKeep(uri, false) still runs.
                                if (haveInternet) {
                                    externalAvailable = activity.cachedFileExists(cacheItem.fileName);
                                }
                                if (!externalAvailable) {
                                    activity.audioCacheService.setKeep(uri, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded item not marked available keeps its file when the
                                // file is found, and otherwise drops back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean externalAvailable = false;
                                    if (haveInternet) {
                                        externalAvailable = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (externalAvailable) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued downloads are restarted only on Wi-Fi, and only for
                            // downloadable, non-live items.
                            if (isWifi && cacheItemState == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads while on Wi-Fi
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentTrack)) {
                                // Not the track being played, so mark it as stopped
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }
                        // Mirror the player state on the current track
                        if (playingCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Verify that the cached file still exists
                            if (cacheItem.available) {
                                boolean externalAvailable = false;
                                if (haveInternet) {
                                    externalAvailable = activity.cachedFileExists(cacheItem.fileName);
                                }
                                if (!externalAvailable) {
                                    activity.audioCacheService.setKeep(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean externalAvailable = false;
                                    if (haveInternet) {
                                        externalAvailable = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (externalAvailable) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file in the cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) Audio220490.this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A base color other than -1 paints the control strip; the accent color goes to
     * applyToolbarColors, where -1 falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int accentColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio220490_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // The layout that onCreate's view lookups depend on.
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys in this activity's own preferences, written by saveListPosition and read by
     * restoreListPosition.
     */
    static final String LIST_SCROLL_STATE = "listIndex";
    static final String PLAYER_STATE = "playerState";
    static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the getPrefs file; values are enum constant names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Modes used when nothing has been saved.
     */
    private static final Playlist.PlaylistMode DEFAULT_PLAYLIST_MODE = Playlist.PlaylistMode.SEQUENTIAL;
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

    /**
     * Sets up views and listeners, restores saved state, reads the auto-play extra and then picks
     * the playlist source. When the manager is idle, an expandable playlist is loaded from its
     * saved file and a fixed one is built from the resources and shown at once; when the manager
     * is busy, only the flags and refresh animation are set and the result arrives through
     * PlaylistManagerReceiver. Toolbar colors start from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220490_activity_title);
        // The controls come from a ViewStub; NO_ID keeps the id the inflated layout's root already
        // has instead of replacing it, and the stub is hidden if nothing was inflated.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppUtils.getDefaultTitleResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // A dialog that was showing counts as a fetch in progress, which makes the playlist
            // reload below ignore its age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown straight away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; onServiceConnected or refreshList plays a requested
            // track once both the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent.
        boolean needLoad = Audio220490_PlaylistManager.isLoadingOrExpanding(this);

        if (needLoad == false) {
            // Expandability is decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio220490_track_types,
                R.array.Audio220490_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload the saved playlist, at once if track info is pending, else if older than a day
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Build the playlist from the track resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio220490/playlist_0";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio220490_track_files, R.array.Audio220490_track_titles, R.array.Audio220490_track_descriptions, R.array.Audio220490_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                // A fixed list is shown immediately; no manager broadcast follows for it.
                refreshList();
            }
        } else {
            // After recreation the flags came from the bundle; only a fresh start computes them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio220490_track_types, R.array.Audio220490_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio220490_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout as onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so returning restores the same rows.
        saveListPosition();
        retaining = false;
    }

    /**
     * Returning from the background refreshes an expandable list: status EXPANDED triggers a fresh
     * expansion, SAVED a load of a file under one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio220490_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // Use a one-day cache period
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default player type is read from the preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding happens once per start; the START action with BIND_AUTO_CREATE creates the
        // service if needed, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // Bind to audioService
            Intent intent = new Intent("com.ralsator.souratalkahfmichary.audio.action.START", null, Audio220490.this, AudioService.class);
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep each receiver from being registered twice; onStop unregisters and
        // clears all three.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfmichary.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfmichary.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Controls are rebuilt at once; if the service is not yet bound they show the stopped
        // state until onServiceConnected refreshes them.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio220490_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata task so its callback does not post dialogs, and drops the service
     * reference before the base class finishes.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Records the text in statusText even when the title view is missing, so saved state and later
     * comparisons still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks the current-time view up on first use and caches it; setTotalTime below does the same
     * for the total time.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the "_event" suffix.
     */
    private static String getEventName() {
        String activityTitle = "Audio";
        return activityTitle.toLowerCase() + "_event";
    }

    // Context menu group identifiers
    class ContextMenuItem {
        /**
         * The SET_AS_* values also serve as the permission request codes matched in
         * onRequestPermissionsResult.
         */
        static final int SET_AS_RINGTONE = 1;
        static final int SET_AS_NOTIFICATION = 2;
        static final int SET_AS_ALARM = 3;
        static final int SHARE_ITEM = 4;
        static final int TRACK_INFO = 6;
        static final int PLAY_FROM_CACHED_URL = 11;
        static final int REQUEST_CREATE_CACHE_DOWNLOAD = 12;
        static final int CANCEL_CACHE_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int RESUME = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int REWIND = 18;
        static final int REQUEST_DELETE_CACHE_DOWNLOAD = 19;
    }
}
