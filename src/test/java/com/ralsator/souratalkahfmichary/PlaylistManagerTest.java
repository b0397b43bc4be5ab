/*
 * Runs the same playlist-manager tests against both managers, Audio220490 and Podcast27367. Each
 * manager is reached through a Manager holder of method references to its static playlist, status
 * and flag helpers. Each case builds an IntentService with Robolectric, hands it LOAD, EXPAND or
 * CANCEL intents through onStartCommand, and reads its broadcasts through Broadcasts. The current
 * playlist is static state that outlives a test, so setUp clears it for both managers. Each
 * expansion has a template playlist set first. The stored status is written to the preferences
 * file named by the manager's prefix, under the key STATUS.
 */
package com.ralsator.souratalkahfmichary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.ralsator.souratalkahfmichary";
    /**
     * Extras share one prefix for both managers, while actions and broadcasts use the
     * screen-specific prefix().
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";

    /** What the tests use of each of the two managers. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        /**
         * Audio reads its getCurrentPlaylist and the podcast its getSharedPlaylist; both are read
         * and set as static state.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> readStatus;
        /**
         * For audio this is isLoadingOrExpanding, so the status test expects it to be true for
         * both LOADING and EXPANDING.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> expanding;
        /**
         * For audio this is isSavingOrExpanding, which the status test expects to be true for
         * SAVING and EXPANDING.
         */
        final Predicate<ContextWrapper> saving;
        /**
         * Four resource ids in a fixed order: files, titles, descriptions, track types. expand
         * reads them by index 0 to 3.
         */
        final int[] arrays;

        Manager(Class<? extends IntentService> type, String screen, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> readStatus,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> expanding,
                Predicate<ContextWrapper> saving, int... arrays) {
            this.type = type;
            this.screen = screen;
            this.current = current;
            this.setCurrent = setCurrent;
            this.readStatus = readStatus;
            this.loading = loading;
            this.expanding = expanding;
            this.saving = saving;
            this.arrays = arrays;
        }

        String prefix() {
            // For AUDIO this gives "com.ralsator.souratalkahfmichary.Audio220490.PlaylistManager",
            // which names the actions, the broadcasts and the preferences file.
            return PACKAGE + "." + screen + ".PlaylistManager";
        }
    }

    private static final Manager AUDIO = new Manager(Audio220490_PlaylistManager.class, "Audio220490",
            Audio220490_PlaylistManager::getCurrentPlaylist, Audio220490_PlaylistManager::setCurrentPlaylist,
            Audio220490_PlaylistManager::readStatus, Audio220490_PlaylistManager::isLoadingOrExpanding,
            Audio220490_PlaylistManager::isExpanding, Audio220490_PlaylistManager::isSavingOrExpanding,
            R.array.Audio220490_track_files, R.array.Audio220490_track_titles,
            R.array.Audio220490_track_descriptions, R.array.Audio220490_track_types);
    private static final Manager PODCAST = new Manager(Podcast27367_PlaylistManager.class, "Podcast27367",
            Podcast27367_PlaylistManager::getSharedPlaylist, Podcast27367_PlaylistManager::setSharedPlaylist,
            Podcast27367_PlaylistManager::readStatus, Podcast27367_PlaylistManager::isLoading,
            Podcast27367_PlaylistManager::isExpanding, Podcast27367_PlaylistManager::isSaving,
            R.array.Podcast27367_track_files, R.array.Podcast27367_track_titles,
            R.array.Podcast27367_track_descriptions, R.array.Podcast27367_track_types);
    /**
     * The expand test loops over this array and checks both managers' playlists only after both
     * runs.
     */
    private static final Manager[] MANAGERS = {AUDIO, PODCAST};

    private Application context;

    @Before
    public void setUp() throws Exception {
        PodcastHost.start();
        context = RuntimeEnvironment.getApplication();
        for (Manager manager : MANAGERS) {
            // The current playlist is static and lasts across tests in the same process, so it is
            // cleared to stop one test's playlist from leaking into the next.
            manager.setCurrent.accept(null);
        }
    }

    /** The empty playlist that a screen hands to its manager to expand. */
    private Playlist template(Manager manager) {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The expanded playlist keeps this name as its id, which the expand test asserts.
        builder.name = manager.screen + "/playlist_0";
        builder.activityClassName = PACKAGE + "." + manager.screen;
        return builder.build();
    }

    private Intent intent(Manager manager, String action) {
        // The intent carries both an action and an explicit component, so it reaches this
        // manager's service with the action it should handle.
        return new Intent(manager.prefix() + ".action." + action, null, context, manager.type);
    }

    private Intent load(Manager manager, String filename, long maxAgeMillis) {
        // A saved file whose lastUpdatedMillis is older than this age is reported as STALE.
        return intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand(Manager manager) {
        // The playlist is saved under "<screen>_playlist.json", which the later load reads.
        // SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        return intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", manager.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", manager.arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.arrays[3])
                .putExtra(EXTRA + "FILENAME", manager.screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Broadcasts listen(Manager manager) {
        String broadcast = manager.prefix() + ".broadcast.";
        // The receiver is registered before the service starts, so the first broadcast is caught.
        return new Broadcasts(context, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private IntentService start(Manager manager, Intent... intents) {
        // The intents are handed over in order with start ids 1, 2, and so on, and the
        // IntentService handles them one at a time in that order.
        IntentService service = Robolectric.buildService(manager.type).create().get();
        for (int i = 0; i < intents.length; i++) {
            service.onStartCommand(intents[i], 0, i + 1);
        }
        return service;
    }

    private static String status(Broadcasts broadcasts, int index) {
        // The STATUS extra holds a status name such as "STALE".
        return broadcasts.received.get(index).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesAPlaylistThatALaterLoadReadsBackEqual() {
        for (Manager manager : MANAGERS) {
            // Expansion works from the template set here as the current playlist.
            manager.setCurrent.accept(template(manager));
            Broadcasts broadcasts = listen(manager);
            IntentService service = start(manager, expand(manager));
            broadcasts.await("PLAYLIST_SAVED");
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
            assertEquals(PlaylistStatus.SAVED, manager.readStatus.apply(context));
            Playlist expanded = manager.current.get();
            assertEquals(manager.screen + "/playlist_0", expanded.id);
            // Each manager's arrays and feed give three items.
            assertEquals(3, expanded.size());

            broadcasts.received.clear();
            // Clearing the current playlist forces the load to rebuild it from the saved file. The
            // same service is reused with start id 2.
            manager.setCurrent.accept(null);
            service.onStartCommand(load(manager, manager.screen + "_playlist.json", 60000), 0, 2);
            broadcasts.await("PLAYLIST_LOADED");
            // The file was saved moments ago, well within the 60-second age, so the status is
            // FRESH.
            assertEquals(PlaylistStatus.FRESH, manager.readStatus.apply(context));
            // A distinct object with equal content shows that the playlist made a round trip
            // through the JSON file.
            assertNotSame(expanded, manager.current.get());
            assertTrue(expanded.isEqualTo(manager.current.get()));
        }
        // The audio tracks are the assets in the playlist's folder, the podcast's the feed's episodes.
        Playlist tracks = AUDIO.current.get();
        assertEquals("Audio220490", tracks.folder);
        assertEquals("track2.wav", tracks.getUri(1));
        assertEquals("Track 2", tracks.getItem(1).title);
        assertTrue(tracks.getItem(1).isAsset());
        Playlist episodes = PODCAST.current.get();
        for (int i = 0; i < 3; i++) {
            AudioItem episode = episodes.getItem(i);
            assertEquals(PodcastHost.BASE_URL + "episode" + (i + 1) + ".wav", episode.uri);
            assertEquals("Episode " + (i + 1), episode.title);
            assertEquals("Placeholder episode " + (i + 1) + ".", episode.description);
            // In the stub feed, the first two episodes have duration 1 and the third has 60.
            assertEquals(i < 2 ? 1 : 60, episode.duration);
            assertTrue(episode.isDownloadable());
            assertFalse(episode.isLocal() || episode.isRemote() || episode.type.isLiveStream());
        }
        // The episode date is kept as the feed's text, not parsed.
        assertEquals("Mon, 08 Jan 2024 08:00:00 GMT", episodes.getItem(1).date);
    }

    @Test
    public void loadAnswersStaleNotFoundAndErrorAndTheStatusHelpersFollowTheStoredStatus() throws Exception {
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms back, twice the one-day maximum age given to
        // the first load, so that load reports STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        try (OutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(("{\"lastUpdatedMillis\":" + twoDaysAgo + ",\"playlist\":{\"items\":[]}}").getBytes());
        }
        for (Manager manager : MANAGERS) {
            Broadcasts broadcasts = listen(manager);
            // Three loads are queued: a stale file, a missing file and an empty filename. They
            // give STALE, NOT_FOUND and ERROR_LOADING in that order.
            start(manager, load(manager, "old.json", 24 * 60 * 60 * 1000L), load(manager, "missing.json", 0),
                    load(manager, "", 0));
            Broadcasts.await(() -> broadcasts.received.size() == 3);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts.actions());
            assertEquals("STALE", status(broadcasts, 0));
            assertEquals("NOT_FOUND", status(broadcasts, 1));
            assertEquals("ERROR_LOADING", status(broadcasts, 2));
            // None of the three loads sets a current playlist.
            assertEquals(null, manager.current.get());

            for (PlaylistStatus status : Arrays.asList(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                    PlaylistStatus.SAVING, PlaylistStatus.SAVED)) {
                // The status is written straight into the manager's preferences. commit finishes
                // the write before readStatus reads it back.
                context.getSharedPreferences(manager.prefix(), Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
                assertEquals(status, manager.readStatus.apply(context));
                // EXPANDING makes all three helpers true, SAVED makes all false, and LOADING and
                // SAVING each make only their own helper true.
                boolean expanding = status == PlaylistStatus.EXPANDING;
                assertEquals(expanding || status == PlaylistStatus.LOADING, manager.loading.test(context));
                assertEquals(expanding, manager.expanding.test(context));
                assertEquals(expanding || status == PlaylistStatus.SAVING, manager.saving.test(context));
            }
        }
    }

    @Test
    public void cancelAnswersCancelledLoadingOrExpanding() throws Exception {
        // A cancel that reaches a manager before its queued load and expansion cancels both (the
        // expansion then also reports ERROR_EXPANDING, which stops the screen's refresh spinner; it
        // is awaited so that it reaches no later listener).
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(template(manager));
            Broadcasts broadcasts = listen(manager);
            // The cancel sits ahead of the load and the expansion in the queue.
            start(manager, intent(manager, "CANCEL"), load(manager, "missing.json", 0), expand(manager));
            Broadcasts.await(() -> broadcasts.received.size() >= 3);
            assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions().subList(0, 2));
            // Index 0 is the load's answer and index 1 the expansion's, in queue order.
            assertEquals("CANCELLED_LOADING", status(broadcasts, 0));
            assertEquals("CANCELLED_EXPANDING", status(broadcasts, 1));
        }

        // A cancel while the podcast's feed is being fetched stops the expansion.
        byte[] feed = Files.readAllBytes(Paths.get("stubs/host/files/feed.xml"));
        // requested shows that the feed request reached the host, and answer holds back the reply
        // until the cancel has been sent.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = PodcastHost.start();
        // For this test the feed is served by a handler that holds the reply back; finally removes
        // that handler again.
        HttpContext slowFeed = server.createContext("/feed.xml", exchange -> {
            requested.countDown();
            try {
                // The reply is held back for at most 10 seconds, even if answer is never released.
                answer.await(10, TimeUnit.SECONDS);
                exchange.sendResponseHeaders(200, feed.length);
                exchange.getResponseBody().write(feed);
            } catch (Exception e) {
                // The expander has hung up.
            }
            // The exchange is closed even when the reply failed part way.
            exchange.close();
        });
        try {
            PODCAST.setCurrent.accept(template(PODCAST));
            Broadcasts broadcasts = listen(PODCAST);
            IntentService service = start(PODCAST, expand(PODCAST));
            // Waiting here makes sure the cancel hits an expansion that is already fetching, not
            // one still in the queue.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            service.onStartCommand(intent(PODCAST, "CANCEL"), 0, 2);
            answer.countDown();
            broadcasts.await("ERROR");
            // The cancelled expansion sends no PLAYLIST_EXPANDED, only one ERROR.
            assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
            assertEquals("CANCELLED_EXPANDING", status(broadcasts, 0));
        } finally {
            // Released again in case an assertion failed first, so the handler is not left
            // waiting; counting down a latch already at zero has no effect.
            answer.countDown();
            server.removeContext(slowFeed);
        }
    }
}
