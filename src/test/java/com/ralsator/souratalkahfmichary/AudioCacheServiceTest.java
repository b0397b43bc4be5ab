/*
 * Tests the download cache service under Robolectric against a local podcast host. Each test
 * drives downloads, deletes and cache-map loads, either through the service's own methods or
 * through start intents, and then waits for the broadcasts the service sends. setUp resets the
 * stored maps for both cache file names to null, registers a receiver for the cache and loader
 * broadcasts, and starts the host and the service. The received and await helpers then find the
 * newest matching broadcast, running started services until it turns up. The held URL lets a test
 * catch a download halfway, because its second half waits on a latch that is replaced before every
 * test.
 */
package com.ralsator.souratalkahfmichary;

import static com.ralsator.souratalkahfmichary.CacheItem.CacheState.CANCELLED;
import static com.ralsator.souratalkahfmichary.CacheItem.CacheState.DOWNLOADED;
import static com.ralsator.souratalkahfmichary.CacheItem.CacheState.DOWNLOADING;
import static com.ralsator.souratalkahfmichary.CacheItem.CacheState.ERROR;
import static com.ralsator.souratalkahfmichary.CacheItem.CacheState.NONE;
import static com.ralsator.souratalkahfmichary.CacheItem.CacheState.PAUSED;
import static com.ralsator.souratalkahfmichary.CacheItem.CacheState.QUEUED;
import static com.ralsator.souratalkahfmichary.CacheItem.CacheState.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name the tests build or read.
     */
    private static final String PREFIX = "com.ralsator.souratalkahfmichary.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String EPISODE1 = PodcastHost.BASE_URL + "episode1.wav";
    private static final String EPISODE2 = PodcastHost.BASE_URL + "episode2.wav";
    /**
     * Served by serveHeld rather than from the host's files, so its transfer can be paused midway.
     */
    private static final String HELD = PodcastHost.BASE_URL + "held.wav";
    /**
     * Cache map file names: the second one plays an earlier cache file that gets merged into, or
     * switched away from, the current one.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLDER_FILE = "older_cache.dat";

    /** The held file sends its first half, then waits until the test opens this latch. */
    private static CountDownLatch release;

    private Application context;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // The latch is static, so it is null only on the first setUp of the run; the /held.wav
        // handler is therefore added once, and later tests reuse it.
        if (release == null) {
            PodcastHost.start().createContext("/held.wav", AudioCacheServiceTest::serveHeld);
        }
        // A fresh latch for each test, so a latch opened by an earlier test cannot let this test's
        // held transfer through.
        release = new CountDownLatch(1);
        context = RuntimeEnvironment.getApplication();
        // Both names map to null, so no in-memory map from an earlier test carries over into this
        // one.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        AudioCacheService.putCacheMap(OLDER_FILE, null);
        List<String> actions = new ArrayList<>();
        // Suffixes of the cache service broadcasts; the not-found broadcast below comes from the
        // loader and has a different prefix.
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR")) {
            actions.add(PREFIX + "AudioCache.broadcast." + action);
        }
        actions.add(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        broadcasts = new Broadcasts(context, actions.toArray(new String[0]));
        Start.startHost();
        service = Start.service(AudioCacheService.class);
    }

    /**
     * Declares 2 × 65536 = 131072 bytes but sends and flushes only the first 65536, so the client
     * sees a transfer in progress. It then waits up to 10 seconds for the latch before sending the
     * rest. If the client disconnects, the write fails and the exception is swallowed.
     */
    private static void serveHeld(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 2 * 65536);
            out.write(new byte[65536]);
            out.flush();
            release.await(10, TimeUnit.SECONDS);
            out.write(new byte[65536]);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    /**
     * Builds a start intent for the cache service, as the DOWNLOAD and DELETE tests send it, with
     * the URI in the FROM_URI extra.
     */
    private static Intent startIntent(String action, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", uri);
    }

    /** The last broadcast of the action, for the URI or file name when one is given. */
    private Intent received(String action, String name) {
        // Walking backwards returns the newest match. The leading dot keeps DOWNLOADED from
        // matching DOWNLOADING. A null name matches any broadcast with the action, whichever extra
        // it carries.
        for (int i = broadcasts.received.size() - 1; i >= 0; i--) {
            Intent intent = broadcasts.received.get(i);
            if (intent.getAction().endsWith("." + action) && (name == null || name.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || name.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the started services and the main looper until the broadcast arrives. */
    private Intent await(String action, String name) {
        // Started services are run on each poll, because a download or load only runs once its
        // queued service intent is started.
        Broadcasts.await(() -> {
            Start.runStartedServices();
            return received(action, name) != null;
        });
        return received(action, name);
    }

    /** The states that STATUS_CHANGE reported for the URI, repeats left out. */
    private List<String> states(String uri) {
        // Only consecutive repeats collapse, so a state that comes back later is kept: QUEUED,
        // QUEUED, DOWNLOADING, QUEUED gives QUEUED, DOWNLOADING, QUEUED.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            String state = intent.getStringExtra(EXTRA + "STATUS");
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE")) && state != null
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    /**
     * Asserts that the download was accepted, then runs services until the URI's DOWNLOADED
     * broadcast arrives.
     */
    private void download(String uri) {
        assertTrue(service.download(uri, false));
        await("DOWNLOADED", uri);
    }

    @Test
    public void downloadsIntoTheCacheUnderAForegroundNotificationUntilTheLastDownloadEnds() throws Exception {
        assertTrue(service.download(EPISODE1, false));
        // The second download arrives as a start intent while the first is still queued, so both
        // wait as QUEUED under one foreground notification.
        service.onStartCommand(startIntent("DOWNLOAD", EPISODE2), 0, 1);
        assertEquals(QUEUED, service.getStatus(EPISODE2));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The started intents come out in the order they were queued: EPISODE1's first, then
        // EPISODE2's. Neither runs until Start.run.
        Intent first = shadowOf(context).getNextStartedService();
        Intent second = shadowOf(context).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), second.getComponent().getClassName());

        Start.run(first);
        Intent downloaded = await("DOWNLOADED", EPISODE1);
        String path = service.getFilePath(EPISODE1);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(path, received("DOWNLOADING", EPISODE1).getStringExtra(EXTRA + "TO_PATH"));
        // The cached file must match the host's source file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/files/episode1.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(EPISODE1));
        assertTrue(service.isAvailable(EPISODE1));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        // Maximum and current progress are equal, so the notification shows the transfer of
        // episode1.wav as finished.
        assertEquals(4044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(4044, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("episode1.wav", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Still in the foreground, because EPISODE2 has not run yet; only the end of the last
        // download ends it.
        assertFalse(shadowOf(service).isForegroundStopped());

        Start.run(second);
        await("DOWNLOADED", EPISODE2);
        assertTrue(service.isAvailable(EPISODE2));
        assertTrue(new File(service.getFilePath(EPISODE2)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void anAvailableItemIsAlreadyInCacheWhileItsFileIsThere() {
        download(EPISODE1);
        String path = service.getFilePath(EPISODE1);

        // A second request for a cached item is still accepted, but it answers with
        // ALREADY_IN_CACHE and READY and starts no service.
        assertTrue(service.download(EPISODE1, false));
        assertEquals(path, await("ALREADY_IN_CACHE", EPISODE1).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(READY, service.getStatus(EPISODE1));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // with its file gone the item is downloaded again, under a new name
        assertTrue(new File(path).delete());
        assertTrue(service.download(EPISODE1, false));
        assertEquals(QUEUED, service.getStatus(EPISODE1));
        assertNotNull(shadowOf(context).getNextStartedService());
        // The new name takes a -1 suffix after the base name rather than reusing episode1.wav.
        assertEquals("episode1-1.wav", service.getFileName(EPISODE1));
    }

    @Test
    public void withoutANetworkADownloadStartsNothing() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes download return false and leave the item at NONE.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        assertFalse(service.download(EPISODE1, false));
        assertEquals(NONE, service.getStatus(EPISODE1));
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void cancelDuringADownloadEndsCancelled() {
        assertTrue(service.download(HELD, false));
        await("DOWNLOADING", HELD);
        assertEquals(DOWNLOADING, service.getStatus(HELD));

        // Cancelling while the server holds the transfer, then polling until the status turns
        // CANCELLED; the latch is opened only afterwards so the worker can finish.
        service.cancelDownload(HELD);
        Broadcasts.await(() -> {
            Start.runStartedServices();
            return service.getStatus(HELD) == CANCELLED;
        });
        release.countDown();
        // the downloader's worker stops at the end of the transfer and reports CANCELLED again
        Broadcasts.await(() -> broadcasts.received.stream().filter(intent -> HELD.equals(intent.getStringExtra(EXTRA + "FILE"))
                && "CANCELLED".equals(intent.getStringExtra(EXTRA + "STATUS"))).count() == 2);

        assertEquals(CANCELLED, service.getStatus(HELD));
        assertFalse(service.isAvailable(HELD));
        // Neither the partial file nor a DOWNLOADED broadcast is left behind by the cancelled
        // transfer.
        assertFalse(new File(service.getFilePath(HELD)).exists());
        assertNull(received("DOWNLOADED", HELD));
    }

    @Test
    public void aRefusedFileEndsInError() {
        // The host serves this page as text/html, which the downloader refuses; the ERROR
        // broadcast's message names that content type.
        String refused = PodcastHost.BASE_URL + "index.html";
        assertTrue(service.download(refused, false));
        Broadcasts.await(() -> {
            Start.runStartedServices();
            return service.getStatus(refused) == ERROR;
        });
        assertEquals(refused, received("ERROR", null).getStringExtra(EXTRA + "FILE"));
        assertTrue(received("ERROR", null).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isAvailable(refused));
    }

    @Test
    public void deleteRemovesTheCachedFileBoundOrByStartIntent() {
        download(EPISODE1);
        download(EPISODE2);
        String path1 = service.getFilePath(EPISODE1);
        String path2 = service.getFilePath(EPISODE2);

        // The first deletion goes through the bound method, the second through a DELETE start
        // intent; both report the old path in TO_PATH.
        assertTrue(service.deleteCachedFile(EPISODE1));
        assertEquals(path1, await("DELETED", EPISODE1).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path1).exists());
        assertFalse(service.isAvailable(EPISODE1));

        service.onStartCommand(startIntent("DELETE", EPISODE2), 0, 1);
        assertEquals(path2, await("DELETED", EPISODE2).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path2).exists());
        assertFalse(service.isAvailable(EPISODE2));
    }

    @Test
    public void theSavedMapLoadsBackAndMissingFilesAreReported() throws Exception {
        // an entry made before the first cache file is chosen is kept in it
        service.setStatus(EPISODE2, PAUSED);
        // Choosing a file name that has no saved file yet is followed by an ERROR broadcast; the
        // test waits for it before going on.
        service.setCurrentFile(CACHE_FILE);
        await("ERROR", null);
        assertEquals(PAUSED, service.getStatus(EPISODE2));
        // Progress set before the download must survive both the download and the save and reload.
        service.setProgress(EPISODE1, 1234);
        download(EPISODE1);
        await("SAVED", CACHE_FILE);
        CacheItem saved = service.getCacheItem(EPISODE1);

        // The service is destroyed and the in-memory map dropped, so everything checked below must
        // come back from the saved file.
        service.onDestroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        Start.startHost();
        service = Start.service(AudioCacheService.class);
        service.setCurrentFile(CACHE_FILE);
        await("LOADED", CACHE_FILE);
        CacheItem loaded = service.getCacheItem(EPISODE1);
        assertEquals(DOWNLOADED, loaded.state);
        assertEquals(1234, loaded.progress);
        assertTrue(loaded.available);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(PAUSED, service.getStatus(EPISODE2));
        assertFalse(service.isAvailable(EPISODE2));

        // a merge source that is missing is marked not found and never asked for again
        service.loadAndMerge("missing.dat");
        await("FILE_NOT_FOUND", "missing.dat");
        service.loadAndMerge("missing.dat");
        // No service is started the second time, because the name is already marked not found.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void loadAndMergeFoldsAnOlderCacheFileIntoTheCurrentMap() {
        service.setCurrentFile(OLDER_FILE);
        await("ERROR", null);
        // EPISODE1's progress goes into OLDER_FILE's map; switching to CACHE_FILE saves that map,
        // and EPISODE2's progress then goes into the current one.
        service.setProgress(EPISODE1, 1000);
        service.setCurrentFile(CACHE_FILE);
        await("SAVED", OLDER_FILE);
        service.setProgress(EPISODE2, 2000);

        service.loadAndMerge(OLDER_FILE);
        await("LOADED", OLDER_FILE);
        assertEquals(1000, service.getProgress(EPISODE1));
        assertEquals(2000, service.getProgress(EPISODE2));
        // Both values survive the merge, and the older file is deleted from storage afterwards,
        // which may happen after LOADED arrives.
        Broadcasts.await(() -> !context.getFileStreamPath(OLDER_FILE).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        service.setCurrentFile(OLDER_FILE);
        await("ERROR", null);
        // The download is queued while OLDER_FILE is current, but it only runs after the switch to
        // CACHE_FILE.
        assertTrue(service.download(EPISODE1, false));
        Intent download = shadowOf(context).getNextStartedService();
        service.setCurrentFile(CACHE_FILE);
        await("SAVED", OLDER_FILE);

        Start.run(download);
        await("DOWNLOADED", EPISODE1);
        // The finished download is not in the current map.
        assertFalse(service.isInCache(EPISODE1));

        // Dropping OLDER_FILE's in-memory copy and switching back makes the service load it from
        // storage, which shows the download was written there.
        AudioCacheService.putCacheMap(OLDER_FILE, null);
        service.setCurrentFile(OLDER_FILE);
        await("LOADED", OLDER_FILE);
        assertTrue(service.isAvailable(EPISODE1));
        assertEquals(DOWNLOADED, service.getStatus(EPISODE1));
        assertTrue(new File(service.getFilePath(EPISODE1)).exists());
    }

    @Test
    public void aDownloadThatFailsAfterASwitchToAnotherCacheFileStillEndsTheForeground() {
        service.setCurrentFile(OLDER_FILE);
        await("ERROR", null);
        // The host serves no such file, so this download fails after the switch; the foreground
        // must end all the same.
        assertTrue(service.download(PodcastHost.BASE_URL + "missing.wav", false));
        Intent download = shadowOf(context).getNextStartedService();
        service.setCurrentFile(CACHE_FILE);
        await("SAVED", OLDER_FILE);
        assertFalse(shadowOf(service).isForegroundStopped());

        Start.run(download);
        Broadcasts.await(() -> shadowOf(service).isForegroundStopped());
    }
}
