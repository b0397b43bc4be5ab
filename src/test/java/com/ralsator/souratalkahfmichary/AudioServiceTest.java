/*
 * Tests the playback service under Robolectric's shadow media player, where each source is known
 * as a 3000 ms track and time moves only when the main looper is advanced by hand. setUp creates
 * and binds the service as the screens do, registers for its five broadcasts and builds the
 * Audio220490 playlist from resources. The command helper sends a start intent and idles the
 * looper, so the state changes and broadcasts have happened by the time a test asserts. The tests
 * cover play, pause, seek and stop; what follows the end of a track under repeat and shuffle;
 * streamed, cached and failing episodes; and a play request whose playlist is supplied later by
 * its manager.
 */
package com.ralsator.souratalkahfmichary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.ralsator.souratalkahfmichary.";
    private static final String EXTRA = PACKAGE + "extra.";
    /**
     * Duration in milliseconds given to every shadow source; advancing the looper by this much
     * ends a playing track.
     */
    private static final int DURATION = 3000;

    private Application context;
    private AudioService service;
    private Broadcasts broadcasts;
    private Playlist tracks;
    /**
     * Incremented by each command, so every start request gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each asset is opened as a new file descriptor: they all stand for one three-second track.
        DataSource.setFileDescriptorTransform((fileDescriptor, offset) -> "asset");
        // Because of the transform above, this single entry covers every asset the playlist opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(DURATION, 0));
        // Bound as the screens bind to it.
        Intent start = new Intent(PACKAGE + "audio.action.START", null, context, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The binder holds a reference to the service; the tests call its methods directly on that
        // instance.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        broadcasts = new Broadcasts(context, PACKAGE + "broadcast.STATE_CHANGED", PACKAGE + "broadcast.POSITION_CHANGED",
                PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED", PACKAGE + "broadcast.TRACK_CHANGED",
                PACKAGE + "broadcast.ERROR");
        // As Audio220490 builds its playlist.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio220490/playlist_0";
        Playlist.Builder resourceBuilder = builder.fromResources(context, R.array.Audio220490_track_files,
                R.array.Audio220490_track_titles, R.array.Audio220490_track_descriptions,
                R.array.Audio220490_track_types);
        resourceBuilder.activityClassName = PACKAGE + "Audio220490";
        tracks = resourceBuilder.build();
    }

    /**
     * A negative track index or player type leaves that extra out. The looper is idled so that
     * preparation, playback start and broadcasts finish before returning.
     */
    private void command(String action, int trackIndex, int playerType) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        if (playerType >= 0) {
            intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(getMainLooper()).idle();
    }

    private void command(String action) {
        command(action, -1, -1);
    }

    /**
     * Every STATE_CHANGED in order, repeats kept, so the sequences asserted below count each
     * change.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith(".STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Runs the main looper tasks due within the span. Advancing 1000 ms into a track yields a
     * POSITION_CHANGED at 1000.
     */
    private static void advance(int milliseconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        // With no playlist set, the current item is the empty one.
        assertEquals(AudioItem.empty(), service.getCurrentItem());
        service.setPlaylist(tracks);
        // Index 1 is the second track: track2.wav, titled Track 2.
        command(service.getPlayAction(), 1, -1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent playing = broadcasts.last("STATE_CHANGED");
        assertEquals(0, playing.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertEquals("track2.wav", ((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals(1, broadcasts.last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Track 2", broadcasts.last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, tracks.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, tracks.playbackState);
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the playlist's activity, flagged as coming from the
        // notification.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PACKAGE + "Audio220490", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        advance(1000);
        Intent position = broadcasts.last("POSITION_CHANGED");
        assertEquals(1000, position.getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals("track2.wav", position.getStringExtra(EXTRA + "FILE"));

        // Seeking to 2000 and then pausing; the 3000 ms advanced while paused must not move the
        // position or end the track.
        service.seekTo(2000);
        command(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, tracks.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
        advance(DURATION);
        // Playing the same index again resumes at 2000 rather than restarting from 0.
        command(service.getPlayAction(), 1, -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(2000, service.getCurrentPosition());

        command(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, tracks.playbackState);
        // Once stopped, both position and duration read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatModeAndThePlayOrder() {
        service.setPlaylist(tracks);
        // repeat mode, track played, track played when it ends (-1: none, stopped)
        Object[][] cases = {{Playlist.RepeatMode.OFF, 0, 1}, {Playlist.RepeatMode.OFF, 2, -1},
                {Playlist.RepeatMode.ONE_TRACK, 2, 2}, {Playlist.RepeatMode.ALL_TRACKS, 2, 0}};
        for (Object[] endOfTrack : cases) {
            service.setRepeatMode((Playlist.RepeatMode) endOfTrack[0]);
            // Stopping first makes each case start fresh, and clearing the broadcasts after play
            // leaves only the states caused by the track's end.
            command(service.getStopAction());
            command(service.getPlayAction(), (Integer) endOfTrack[1], 0);
            broadcasts.received.clear();
            advance(DURATION);
            int next = (Integer) endOfTrack[2];
            assertEquals(next == -1 ? Arrays.asList("Stopped") : Arrays.asList("Preparing", "Playing"), states());
            if (next != -1) {
                assertEquals(next, service.currentTrackIndex);
            }
        }

        // NEXT and PREVIOUS always move, past either end too.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The last case left index 0 playing, so NEXT gives 1; from 2, NEXT wraps to 0 and
        // PREVIOUS wraps back to 2.
        command(service.getNextAction());
        assertEquals(1, service.currentTrackIndex);
        command(service.getPlayAction(), 2, 0);
        command(service.getNextAction());
        assertEquals(0, service.currentTrackIndex);
        command(service.getPreviousAction());
        assertEquals(2, service.currentTrackIndex);

        // Under SHUFFLE the tracks follow the shuffle order.
        tracks.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // The order is 2, 0, 1 and index 2 is current, so NEXT plays 0; the end of that track
        // plays 1, and PREVIOUS returns to 0.
        tracks.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        command(service.getNextAction());
        assertEquals(0, service.currentTrackIndex);
        advance(DURATION);
        assertEquals(1, service.currentTrackIndex);
        command(service.getPreviousAction());
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, tracks.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void streamsAnEpisodePlaysACachedOneAndASourceThatCannotBePlayedEndsInError() throws IOException {
        // Episode URIs point at the local host, which must be running for streaming.
        PodcastHost.start();
        Resources res = context.getResources();
        Playlist episodes = new Playlist.PlaylistExpander("Podcast27367/playlist_0", "Podcast27367/playlist_0")
                .expand(res.getStringArray(R.array.Podcast27367_track_files),
                        res.getStringArray(R.array.Podcast27367_track_titles),
                        res.getStringArray(R.array.Podcast27367_track_descriptions),
                        res.getStringArray(R.array.Podcast27367_track_types)).build();
        // Episode 0 plays as a stream, episode 1's source throws on preparation, and episode 2 is
        // played from the cache file registered below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episodes.getUri(0)), new MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(episodes.getUri(1)), new IOException("unreachable"));
        // The download cache holds the third episode.
        AudioCacheMap cacheMap = new AudioCacheMap(10, null);
        cacheMap.setFileName(episodes.getUri(2), "episode3.wav");
        cacheMap.setDownloaded(episodes.getUri(2), true);
        // Stored under the file name the cache service tests use as their current cache file, so
        // the playback service finds episode 2 as downloaded there.
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheMap.getFilePath(episodes.getUri(2))),
                new MediaInfo(DURATION, 0));
        service.setPlaylist(episodes);

        command(service.getPlayAction(), 0, 2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingCached());
        // The player type sent with play is reported back in the state broadcast.
        assertEquals(2, broadcasts.last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", -1));

        command(service.getPlayAction(), 2, 2);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCached());
        assertFalse(service.isStreaming());

        broadcasts.received.clear();
        command(service.getPlayAction(), 1, 2);
        // The failed source goes from Preparing straight to Stopped, and the ERROR message names
        // the episode's title.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("Unable to play Episode 2", broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
    }

    @Test
    public void playsAPlaylistItDoesNotHoldOnceItsManagerLoadsIt() throws IOException {
        // The playlist is saved where its manager's load intent will read it; the play request
        // carries only the playlist id and a pending intent to load it.
        new Playlist.PlaylistStore(tracks).save(context, "Audio220490_playlist.json");
        Intent load = Audio220490_PlaylistManager.createLoadIntent(context, "Audio220490_playlist.json");
        // As Audio220490 asks for a track to be played once it has been downloaded.
        Intent play = new Intent(PACKAGE + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", tracks.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(getMainLooper()).idle();
        // The service does not hold that playlist, so it stays stopped and sends the load intent
        // instead of playing.
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
        Intent loadSent = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), loadSent.getAction());

        Playlist.Builder other = new Playlist.Builder(context);
        other.name = "Other/playlist_0";
        // A playlist with another name arriving first does not start playback.
        AudioService.onPlaylistLoaded(other.build());
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isStopped());

        // Running the manager with the load intent delivers the saved playlist; the service then
        // plays the requested index 2 from it.
        Robolectric.buildService(Audio220490_PlaylistManager.class).create().get().onStartCommand(loadSent, 0, 1);
        Broadcasts.await(() -> service.isPlaying());
        assertEquals(2, service.currentTrackIndex);
        assertTrue(tracks.isEqualTo(service.getPlaylist()));
    }
}
