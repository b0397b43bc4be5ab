/*
 * Robolectric tests of the FileDownloader service against PodcastHost, a local HTTP host that
 * serves stub files. Each test hands start intents straight to onStartCommand and watches five
 * broadcast actions through Broadcasts, whose await runs the main looper while the download runs
 * elsewhere. The cases cover a full download, failures that end in ERROR with a message, a cancel
 * during a slow transfer, and an existing file that is kept. Actions and extras are built from one
 * package prefix plus fixed suffixes, so these strings must match the ones the service uses.
 */
package com.ralsator.souratalkahfmichary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.ralsator.souratalkahfmichary.";
    private static final String EXTRA = PREFIX + "extra.";

    private Context context;
    private FileDownloader service;
    private Broadcasts broadcasts;
    private File toFile;

    @Before
    public void setUp() throws Exception {
        // The host must be up before any request URI under BASE_URL is used.
        PodcastHost.start();
        context = RuntimeEnvironment.getApplication();
        // The service is created but not started. Work begins only through direct onStartCommand
        // calls, each given a rising start id.
        service = Robolectric.buildService(FileDownloader.class).create().get();
        // The receiver is registered before the first request, so no broadcast from the service
        // can be missed.
        broadcasts = new Broadcasts(context, PREFIX + "FileDownloader.broadcast.DOWNLOADING",
                PREFIX + "FileDownloader.broadcast.PROGRESS", PREFIX + "FileDownloader.broadcast.DOWNLOADED",
                PREFIX + "FileDownloader.broadcast.CANCELLED", PREFIX + "FileDownloader.broadcast.ERROR");
        toFile = new File(context.getFilesDir(), "episode.wav");
    }

    /**
     * REQUEST_TAG has no prefix. The first test checks that the service copies this request extra
     * into every broadcast it sends.
     */
    private Intent request(String fromUri) {
        return new Intent(context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "TO_PATH", toFile.getPath())
                .putExtra("REQUEST_TAG", "kept");
    }

    @Test
    public void downloadsIntoToPathWithBroadcastsCarryingTheRequestExtras() throws Exception {
        service.onStartCommand(request(PodcastHost.BASE_URL + "episode1.wav"), 0, 1);
        broadcasts.await("DOWNLOADED");

        // A short file gives exactly one PROGRESS between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        for (Intent intent : broadcasts.received) {
            assertEquals("kept", intent.getStringExtra("REQUEST_TAG"));
        }
        Intent progress = broadcasts.last("PROGRESS");
        // Progress and total are both 4044, the stub file's full length, and the byte comparison
        // below confirms the content.
        assertEquals(4044, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(4044, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(toFile.getPath(), broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/files/episode1.wav").toPath()),
                Files.readAllBytes(toFile.toPath()));

        // into a folder, under the name that the URI gives
        service.onStartCommand(request(PodcastHost.BASE_URL + "episode2.wav")
                .putExtra(EXTRA + "TO_PATH", context.getFilesDir().getPath()), 0, 2);
        // The first download left DOWNLOADED at index 2, so a DOWNLOADED past index 2 belongs to
        // the second request.
        Broadcasts.await(() -> broadcasts.actions().lastIndexOf("DOWNLOADED") > 2);
        assertEquals(new File(context.getFilesDir(), "episode2.wav").getPath(),
                broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void failuresEndInErrorWithAMessage() {
        // Port 1 on localhost is used so that the connection fails before any HTTP exchange; the
        // test asserts only that some message is present.
        service.onStartCommand(request("http://localhost:1/episode1.wav"), 0, 1);
        broadcasts.await("ERROR");
        assertNotNull(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // Clearing the list between cases means last("ERROR") and await see only the new request's
        // broadcast.
        broadcasts.received.clear();
        service.onStartCommand(request(PodcastHost.BASE_URL + "missing.wav"), 0, 2);
        broadcasts.await("ERROR");
        // A missing file on the host gives a message that includes the HTTP status 404.
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        broadcasts.received.clear();
        // The response's content type is on the refused list, so the download ends in an error
        // that names that type.
        Intent refused = request(PodcastHost.BASE_URL + "index.html")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        service.onStartCommand(refused, 0, 3);
        broadcasts.await("ERROR");
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        broadcasts.received.clear();
        // A request without FROM_URI is rejected with a fixed message, and no file is written.
        service.onStartCommand(new Intent(context, FileDownloader.class).putExtra(EXTRA + "TO_PATH", toFile.getPath()), 0, 4);
        broadcasts.await("ERROR");
        assertEquals("Invalid parameters", broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(toFile.exists());
    }

    @Test
    public void cancelOfTheRunningUriEndsInCancelledOnly() throws Exception {
        // The handler declares 100 × 65536 = 6,553,600 bytes and sends them in chunks with 10 ms
        // pauses, about a second in all, which leaves time to cancel mid-stream. A failed write
        // means the client hung up, and it is ignored.
        PodcastHost.start().createContext("/slow.wav", exchange -> {
            exchange.sendResponseHeaders(200, 100 * 65536L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[65536]);
                    Thread.sleep(10);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        String uri = PodcastHost.BASE_URL + "slow.wav";
        service.onStartCommand(request(uri), 0, 1);
        broadcasts.await("DOWNLOADING");

        // The cancel intent names no component. It points at the running download only through the
        // FROM_URI extra.
        service.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        // lastIndexOf is greater than indexOf only once at least two CANCELLED broadcasts have
        // arrived.
        Broadcasts.await(() -> broadcasts.actions().lastIndexOf("CANCELLED") > broadcasts.actions().indexOf("CANCELLED"));
        // The sleep, then one pass of the looper, lets any late ERROR or DOWNLOADED broadcast
        // arrive before the checks below.
        Thread.sleep(200);
        Broadcasts.await(() -> true);

        assertFalse(broadcasts.actions().contains("ERROR"));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        assertFalse(toFile.exists());
    }

    @Test
    public void existingFileWithoutOverwriteIsDownloadedWithoutADownload() throws Exception {
        // A three-byte file is already in place. OVERWRITE false makes the service report
        // DOWNLOADED alone and leave the file at 3 bytes.
        Files.write(toFile.toPath(), new byte[] {1, 2, 3});
        service.onStartCommand(request(PodcastHost.BASE_URL + "episode1.wav").putExtra(EXTRA + "OVERWRITE", false), 0, 1);
        broadcasts.await("DOWNLOADED");

        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
        assertEquals(3, toFile.length());
    }
}
