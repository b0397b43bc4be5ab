/*
 * Drives the podcast list and episode screens under Robolectric against a local HTTP host,
 * checking the visible text, the menus, the player service and the cache service. setUp adds two
 * handlers to the host the first time it runs. One handler counts feed fetches. The other serves
 * episode 3 whole, as a 404, or held in two halves, depending on the static flags and latches.
 * setUp then resets the shared playlist and cache maps and gets fresh services from Start. Tests
 * open screens with openPodcast and openEpisode, then pump the main looper and the started
 * services with await or advance until the state they check appears.
 */
package com.ralsator.souratalkahfmichary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import podcasthost.PodcastHost;

/** The podcast screens as a user drives them, from the dashboard of the start. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * The tests compare this with the cache's status and with the player's current uri, so it is
     * the URL the app requests for the third episode.
     */
    private static final String EPISODE3 = PodcastHost.BASE_URL + "episode3.wav";
    /** Half the size that episode 3 has while it is held: the download reports its progress there. */
    private static final int HALF = 2 * 1024 * 1024;

    /**
     * Static like the host, so it keeps counting across tests; each test takes a snapshot and
     * checks only the increase.
     */
    private static final AtomicInteger feedFetches = new AtomicInteger();
    /** While set, episode 3 sends its first half once sending opens, then waits until release opens. */
    private static volatile boolean hold;
    /** While set, episode 3 is answered with 404. */
    private static volatile boolean missing;
    /**
     * Opened by the test to let the held transfer write its first half; setUp makes a new one for
     * each test.
     */
    private static volatile CountDownLatch sending;
    /**
     * Opened by the test to let the held transfer write its second half and finish.
     */
    private static volatile CountDownLatch release;
    /**
     * Set once the two contexts are added, so later tests in the same JVM do not add them again.
     */
    private static boolean served;

    /**
     * The application context that the tests use for the files directory, preferences, broadcasts
     * and intents.
     */
    private Application app;
    /**
     * The player service instance that answers the app's binds, made anew in each setUp.
     */
    private AudioService player;
    /**
     * The cache service instance that Start keeps running, queried for status, progress and file
     * paths.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        if (!served) {
            HttpServer server = PodcastHost.start();
            // The fetch is counted before the file is read, so every request the app makes shows
            // up in feedFetches.
            server.createContext("/feed.xml", exchange -> {
                feedFetches.incrementAndGet();
                send(exchange, Files.readAllBytes(new File("stubs/host/files/feed.xml").toPath()));
            });
            server.createContext("/episode3.wav", PodcastTest::serveEpisode3);
            served = true;
        }
        // Flags and latches are static, so a test that sets hold or missing or opens a latch would
        // otherwise leave it that way for the next test.
        hold = false;
        missing = false;
        sending = new CountDownLatch(1);
        release = new CountDownLatch(1);
        app = RuntimeEnvironment.getApplication();
        // These are set through static calls, so without this they would carry over from an
        // earlier test in the same JVM.
        Podcast27367_PlaylistManager.setSharedPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast27367_cache.dat", null);
        // Creates new service instances each time and mounts external storage, which a test may
        // then unmount.
        player = Start.startHost();
        // Takes the same instance that Start registered for binds, so its state is what the
        // screens see.
        cache = Start.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opens both latches, so a handler still blocked on one returns now instead of waiting out
        // its ten-second timeout.
        sending.countDown();
        release.countDown();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // The length is known before writing, so the response is sent with a fixed Content-Length
        // rather than chunked.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void serveEpisode3(HttpExchange exchange) throws IOException {
        if (missing) {
            // A length of -1 tells HttpServer there is no body; the app sees a 404 status.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (!hold) {
            send(exchange, Files.readAllBytes(new File("stubs/host/files/episode3.wav").toPath()));
            return;
        }
        // The full 4 MiB length is declared before any byte is sent, so the client knows the total
        // while only half has arrived.
        exchange.sendResponseHeaders(200, 2 * HALF);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first half waits for the test, so the test can first see the cache report
            // DOWNLOADING; the timeout keeps a test that never opens the latch from blocking the
            // server thread forever.
            sending.await(10, TimeUnit.SECONDS);
            out.write(new byte[HALF]);
            // Flushing pushes the first half to the client now, so its progress can be shown while
            // the second half is held back.
            out.flush();
            release.await(10, TimeUnit.SECONDS);
            // Sent only after release; if the client cancelled and closed the connection, this
            // write fails and the catch below ends the handler.
            out.write(new byte[HALF]);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // Each check first hands the intents the screens have started to their services, then
        // idles the main looper so results posted there reach the views, and only then reads the
        // condition; await(() -> true) is used for a single pump.
        Broadcasts.await(() -> {
            Start.runStartedServices();
            shadowOf(getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    private static void advance(int milliseconds) {
        // Moves the main looper's clock forward, running what is due by then; the player's
        // position follows, so 2000 ms shows as "0:02".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static String texts(View view) {
        // Texts of visible text views in tree order, each followed by a newline; hidden branches
        // and empty texts add nothing.
        StringBuilder texts = new StringBuilder();
        Start.collectTexts(view, texts);
        return texts.toString();
    }

    private static String text(AndromoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(AndromoActivity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE views both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(AndromoActivity activity, int id) {
        // performClick returns true only when a click listener ran, so a button without a listener
        // fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** The titles of the options menu items that show. */
    private static List<String> menu(AndromoActivity activity) {
        // Idles first so that any menu rebuild posted to the main looper has run before the
        // visible items are read.
        shadowOf(getMainLooper()).idle();
        Menu menu = activity.toolbar.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private static void choose(AndromoActivity activity, int id) {
        shadowOf(getMainLooper()).idle();
        // Returns true only when an item with that id exists and its action was handled.
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(id, 0));
    }

    /** Long-presses the play or pause button and returns the context menu's titles. */
    private static List<String> contextMenu(AndromoActivity activity) {
        // The long press goes to whichever of play or pause shows, and the dialog read next is the
        // latest one, which is the one this press opened.
        activity.findViewById(shows(activity, R.id.play) ? R.id.play : R.id.pause).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The dialog's adapter holds MenuItems, so their titles give the menu in order.
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void chooseInContextMenu(AndromoActivity activity, String title) {
        // Opens a fresh context menu, then clicks the row at the title's position in that same
        // dialog.
        int position = contextMenu(activity).indexOf(title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** Taps Podcast on the dashboard of the start and waits for the episodes. */
    private static ActivityController<Podcast27367> openPodcast() throws Exception {
        // The dashboard is the launcher activity, so Start.launch is cast to it.
        Dashboard_000 dashboard = (Dashboard_000) Start.launch();
        // The second image in the dashboard's recycler belongs to the Podcast item, whose parent
        // row takes the click.
        View podcastItem = (View) DashboardTest.views(dashboard.findViewById(R.id.recycler), TintableImageView.class,
                new ArrayList<>()).get(1).getParent();
        podcastItem.performClick();
        // Robolectric only records the started intent, so the list screen is built from that
        // intent by hand.
        ActivityController<Podcast27367> list = Robolectric.buildActivity(Podcast27367.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        // The feed lists three episodes; waiting for three rows means the feed was loaded and
        // bound.
        await(() -> episodeRows(list.get()).size() == 3);
        return list;
    }

    /**
     * Lets the held episode 3 send its first half once the screen shows the cache's DOWNLOADING, so
     * that the downloader's progress comes after it.
     */
    private void awaitHeldProgress(AndromoActivity episode) {
        await(() -> cache.getStatus(EPISODE3) == CacheItem.CacheState.DOWNLOADING);
        sending.countDown();
        // The "Downloading " prefix only appears once the first half's progress has reached the
        // screen.
        await(() -> text(episode, R.id.status_text).startsWith("Downloading "));
    }

    /** Goes back from the screen, which ends it. */
    private static void back(ActivityController<?> screen) {
        screen.get().onBackPressed();
        // onBackPressed alone does not run the lifecycle here, so the controller drives pause,
        // stop and destroy to end the screen.
        screen.pause().stop().destroy();
    }

    private static List<View> episodeRows(Podcast27367 list) {
        // The recycler's first child is the group holding the rows; only rows that are laid out
        // are counted.
        ViewGroup grid = (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            rows.add(grid.getChildAt(i));
        }
        return rows;
    }

    /** Taps an episode of the list and opens the screen that the tap starts. */
    private static ActivityController<Podcast27367_Episode> openEpisode(Podcast27367 list, int index) {
        episodeRows(list).get(index).performClick();
        // Built from the intent the row's click started, as openPodcast does for the list.
        ActivityController<Podcast27367_Episode> controller = Robolectric.buildActivity(Podcast27367_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        // One pump, so the binds and starts that the new screen made are handled before the test
        // goes on.
        await(() -> true);
        return controller;
    }

    @Test
    public void thePodcastListsTheFeedsEpisodesReadsThemBackWithinADayAndRefreshFetchesThemAgain() throws Exception {
        // Snapshot of the shared counter; every check below is relative to it.
        int fetches = feedFetches.get();
        ActivityController<Podcast27367> controller = openPodcast();
        Podcast27367 list = controller.get();
        assertEquals("Podcast", list.toolbar.getTitle().toString());
        assertEquals("Episode 1\nJanuary 1, 2024\n0:01\nEpisode 2\nJanuary 8, 2024\n0:01\nEpisode 3\nJanuary 15, 2024\n1:00\n",
                texts(list.findViewById(R.id.recycler)));
        // Opening the list the first time fetched the feed exactly once.
        assertEquals(fetches + 1, feedFetches.get());
        // The playlist is written to the files directory after loading; the reopen below reads it
        // back.
        await(() -> new File(app.getFilesDir(), "Podcast27367_playlist.json").exists());

        back(controller);
        controller = openPodcast();
        Podcast27367 again = controller.get();
        // The reopen within a day reads the saved playlist and makes no fetch.
        assertEquals(fetches + 1, feedFetches.get());

        assertEquals(List.of("Refresh"), menu(again));
        choose(again, R.id.refresh);
        // Refresh makes the second fetch and rebuilds the same three rows.
        await(() -> feedFetches.get() == fetches + 2 && episodeRows(again).size() == 3);

        // a saved playlist older than a day is fetched again
        await(() -> Podcast27367_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        back(controller);
        File saved = new File(app.getFilesDir(), "Podcast27367_playlist.json");
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms before now, past the one-day limit.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        // Rewrites only the first lastUpdatedMillis value in the saved JSON, so the saved list
        // looks two days old.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath())
                .replaceFirst("\"lastUpdatedMillis\":\\d+", "\"lastUpdatedMillis\":" + twoDaysAgo));
        openPodcast();
        // The stale playlist made the third fetch.
        assertEquals(fetches + 3, feedFetches.get());
    }

    @Test
    public void withoutExternalStorageADownloadModePlaySaysSoAndDownloadsNothing() throws Exception {
        // commit writes synchronously, so the episode screen reads DOWNLOAD when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Overrides the mount done by Start.startHost in setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Podcast27367_Episode episode = openEpisode(openPodcast().get(), 2).get();
        click(episode, R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        // Pumps once so any started service would have run before the cache and player are
        // checked.
        await(() -> true);
        assertFalse(cache.isInCache(EPISODE3));
        assertTrue(player.isStopped());
    }

    @Test
    public void aTappedEpisodeShowsItsTitlePositionDateDescriptionAndDuration() throws Exception {
        // Index 1 is the second row, so the track reads "2 of 3".
        Podcast27367_Episode episode = openEpisode(openPodcast().get(), 1).get();
        assertEquals("Podcast", episode.toolbar.getTitle().toString());
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Jan 8, 2024", text(episode, R.id.date_text));
        assertEquals("Placeholder episode 2.", text(episode, R.id.description_text));
        assertEquals("0:01", text(episode, R.id.time_total));
        // Before playing, the feed's 0:01 gives a bar of 1000, read as milliseconds.
        assertEquals(1000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
        assertFalse(shows(episode, R.id.artist_heading));
        assertTrue(shows(episode, R.id.play));
        assertFalse(shows(episode, R.id.pause));
    }

    @Test
    public void streamsPausesResumesSeeksRewindsAndStops() throws Exception {
        // Index 0 is episode 1, which plays from the host without going through the cache.
        Podcast27367_Episode episode = openEpisode(openPodcast().get(), 0).get();
        String uri = PodcastHost.BASE_URL + "episode1.wav";
        click(episode, R.id.play);
        assertEquals("Streaming", text(episode, R.id.status_text));
        await(player::isPlaying);
        assertTrue(player.isStreaming());
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(shows(episode, R.id.pause));
        assertFalse(shows(episode, R.id.play));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        advance(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals(2000, seekBar.getProgress());
        // Once playing, the length comes from Start's media info, 60000 ms, so the bar becomes
        // 60000 and the total "1:00" instead of the feed's "0:01".
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(episode, R.id.time_total));

        // paused, the time blinks; playing again, it shows
        click(episode, R.id.pause);
        await(player::isPaused);
        assertEquals("Paused", text(episode, R.id.status_text));
        assertTrue(shows(episode, R.id.play));
        // Half a second into the pause, the current time is in the hidden phase of its blink.
        advance(500);
        assertFalse(shows(episode, R.id.time_current));
        click(episode, R.id.play);
        await(player::isPlaying);
        assertTrue(shows(episode, R.id.pause));
        assertTrue(shows(episode, R.id.time_current));

        // a drag to the middle of the bar
        float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 1, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(episode, R.id.time_current));
        // The seek also stores the position in the cache service under the episode's uri.
        assertEquals(30000, cache.getProgress(uri));

        // Rewind takes the player, the bar and the stored position back to 0.
        choose(episode, R.id.rewind);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, cache.getProgress(uri));

        choose(episode, R.id.stop);
        await(player::isStopped);
        assertTrue(shows(episode, R.id.play));
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void inDownloadModeFromThePreferencesPlayDownloadsShowingProgressThenPlaysTheCachedFile() throws Exception {
        ActivityController<Podcast27367_Episode> controller = openEpisode(openPodcast().get(), 2);
        Podcast27367_Episode episode = controller.get();
        // The preferences item starts PodcastPreferences, which is built by hand from that intent.
        choose(episode, R.id.preferences);
        Intent preferences = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferences.getComponent().getClassName());
        // The episode screen is paused and stopped as if covered, then restarted and resumed
        // below, so it picks up the changed preference.
        controller.pause().stop();
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, preferences).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = screen.findViewById(android.R.id.list);
        // The list is given a size so its first row exists as a child to click.
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        screen.finish();
        controller.restart().resume();
        await(() -> true);

        // From here the episode 3 request is held in two halves.
        hold = true;
        click(episode, R.id.play);
        awaitHeldProgress(episode);
        // HALF is 2,097,152 bytes, about 2.1 MB, of a 4,194,304-byte total, about 4.2 MB; the bar
        // counts KiB, 2048 of 4096.
        assertEquals("Downloading 2.1 MB of 4.2 MB", text(episode, R.id.status_text));
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        assertTrue(shows(episode, R.id.download_progress));
        assertEquals(2048, progress.getProgress());
        assertEquals(4096, progress.getMax());
        // In download mode, play only downloads; nothing plays until the file is there.
        assertTrue(player.isStopped());

        release.countDown();
        await(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertFalse(shows(episode, R.id.download_progress));
        assertTrue(cache.isAvailable(EPISODE3));
        // 4 × 1024 × 1024 = 4,194,304 bytes, the two halves of the held transfer.
        assertEquals(4 * 1024 * 1024, new File(cache.getFilePath(EPISODE3)).length());
        assertTrue(player.isStopped());

        click(episode, R.id.play);
        assertEquals("Playing", text(episode, R.id.status_text));
        await(player::isPlaying);
        // The second play finds the file cached and plays it instead of streaming.
        assertTrue(player.isPlayingCached());
        assertFalse(player.isStreaming());
    }

    @Test
    public void theMenusDownloadCancelDownloadAndPlayAndDelete() throws Exception {
        Podcast27367_Episode episode = openEpisode(openPodcast().get(), 2).get();
        // Before any download, the options menu offers Download and the context menu also offers
        // both play choices.
        assertEquals(List.of("Download", "Preferences", "Stop", "Rewind"), menu(episode));
        assertEquals(List.of("Download and play", "Download", "Stream"), contextMenu(episode));

        hold = true;
        choose(episode, R.id.download);
        awaitHeldProgress(episode);
        assertEquals(List.of("Cancel download", "Preferences", "Stop", "Rewind"), menu(episode));
        // Registered before the cancel, so both CANCELLED broadcasts are counted.
        Broadcasts cancels = new Broadcasts(app, "com.ralsator.souratalkahfmichary.FileDownloader.broadcast.CANCELLED");
        chooseInContextMenu(episode, "Cancel download");
        await(() -> "Download cancelled".equals(text(episode, R.id.status_text)));
        assertFalse(shows(episode, R.id.download_progress));
        // the downloader's worker stops at the end of the held transfer and reports CANCELLED again
        hold = false;
        // The next request for episode 3 is served whole, for the Download and play below.
        missing = false;
        // Lets the held handler send its second half and end.
        release.countDown();
        await(() -> cancels.received.size() == 2);
        assertFalse(cache.isAvailable(EPISODE3));

        // Now the whole file is served, so the download completes and plays from the cache.
        chooseInContextMenu(episode, "Download and play");
        await(player::isPlaying);
        assertTrue(player.isPlayingCached());
        assertEquals(EPISODE3, player.getCurrentItem().uri);
        assertEquals(List.of("Delete", "Preferences", "Stop", "Rewind"), menu(episode));
        assertTrue(contextMenu(episode).contains("Delete"));

        choose(episode, R.id.delete);
        await(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(cache.isAvailable(EPISODE3));
        // After 4.5 s the Deleted state has given way, and the menus offer downloading again.
        advance(4500);
        assertEquals(List.of("Download", "Preferences", "Stop", "Rewind"), menu(episode));
        assertTrue(contextMenu(episode).containsAll(List.of("Download and play", "Download")));
    }

    @Test
    public void aFailedDownloadSaysWhyOnTheEpisodeScreen() throws Exception {
        // Set before the episode opens, so the first request for episode 3 gets a 404.
        missing = true;
        Podcast27367_Episode episode = openEpisode(openPodcast().get(), 2).get();
        choose(episode, R.id.download);
        await(() -> text(episode, R.id.status_text).contains("404"));
    }

    @Test
    public void aPlayWaitingForThePodcastPlaylistPlaysOnceTheListExpandsItAndItsNotificationOpensTheList() throws Exception {
        // A playlist with only the list's name; its episodes come from the feed once the list
        // screen loads it.
        Playlist.Builder template = new Playlist.Builder(app);
        template.name = "Podcast27367/playlist_0";
        // Index 1 asks for the second episode; the player stays stopped until the list loads.
        Podcast27367.buildAutoplayIntent(app, template.build(), 1, null, 1).send();
        await(() -> true);
        assertTrue(player.isStopped());

        openPodcast();
        await(player::isPlaying);
        assertEquals(PodcastHost.BASE_URL + "episode2.wav", player.getCurrentItem().uri);
        // The player's foreground notification opens the podcast list screen.
        Intent opens = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Podcast27367.class.getName(), app.getPackageManager().resolveActivity(opens, 0).activityInfo.name);
    }

    @Test
    public void goToCurrentTrackShowsTheEpisodeThatPlays() throws Exception {
        Podcast27367 list = openPodcast().get();
        ActivityController<Podcast27367_Episode> first = openEpisode(list, 0);
        click(first.get(), R.id.play);
        await(player::isPlaying);
        // The screen of the episode that plays does not offer Go to current track.
        assertFalse(menu(first.get()).contains("Go to current track"));
        back(first);

        // Episode 1 still plays, so the screen for episode 2 offers the jump.
        Podcast27367_Episode second = openEpisode(list, 1).get();
        assertEquals("Episode 2", text(second, R.id.title_text));
        assertTrue(menu(second).contains("Go to current track"));
        choose(second, R.id.goto_current_track);
        // The jump loads the playing episode into the same screen, showing its position and its
        // pause button.
        assertEquals("Episode 1", text(second, R.id.title_text));
        assertEquals("1 of 3", text(second, R.id.track_text));
        assertTrue(shows(second, R.id.pause));
        assertFalse(menu(second).contains("Go to current track"));
    }

    @Test
    public void anEpisodeScreenShowsThePausedEpisodeWhereItPausedAndAnotherAsNotPlaying() throws Exception {
        Podcast27367 list = openPodcast().get();
        ActivityController<Podcast27367_Episode> third = openEpisode(list, 2);
        click(third.get(), R.id.play);
        await(player::isPlaying);
        // Two seconds of episode 3 play before the pause, so the jump below finds it at 2000 ms.
        advance(2000);
        click(third.get(), R.id.pause);
        await(player::isPaused);
        back(third);

        // from episode 2, of a second, to the paused episode 3, of a minute
        ActivityController<Podcast27367_Episode> controller = openEpisode(list, 1);
        Podcast27367_Episode episode = controller.get();
        choose(episode, R.id.goto_current_track);
        assertEquals("Episode 3", text(episode, R.id.title_text));
        // The bar shows where episode 3 was paused, not 0.
        assertEquals(2000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());

        // while it plays, a new intent (the screen is single top) shows episode 1 as not playing
        click(episode, R.id.play);
        await(player::isPlaying);
        episodeRows(list).get(0).performClick();
        // The screen gets the list's intent through newIntent instead of a new instance, and shows
        // episode 1 without status while episode 3 plays.
        controller.newIntent(shadowOf(list).getNextStartedActivity());
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("", text(episode, R.id.status_text));
        assertTrue(shows(episode, R.id.play));
    }
}
