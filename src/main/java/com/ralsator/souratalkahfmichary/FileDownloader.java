/*
 * Downloads one file per queued request on the IntentService worker thread. Each stage is reported
 * through a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED) that carries
 * the request's extras plus the source URI. onHandleIntent reads the request extras, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * FileDownloadHelper with a DownloadProgressListener. Cancel requests are handled in
 * onStartCommand on the main thread and are never queued. They set the volatile cancelled flags
 * that the worker and the listener read, which is why the fields shared across threads are
 * volatile.
 */
package com.ralsator.souratalkahfmichary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel request or by onDestroy. It is checked after downloadFile returns,
     * to choose the CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every broadcast method needs it, so none of them may run before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;
    volatile DownloadProgressListener progressListener;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success. If overwrite is false and the file already exists,
     * it returns that file untouched. It returns null when either path is null, or when an
     * IOException occurs after an ERROR broadcast. When toPath is a directory, the file is placed
     * inside it under the name URLUtil.guessFileName derives from the URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File toFile;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // The filename is guessed from the source URI.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // Returning here skips the lock and the DOWNLOADING broadcast, so the caller goes
            // straight to DOWNLOADED for an existing file.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            // hold a wifi lock during the download
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in finally frees it
                    // no matter how many times acquire succeeded.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                String filePath = toFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }

                intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);

                // The listener gets its own copy of the request intent. It is stored in the field
                // so that a cancel arriving on another thread can reach it.
                progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));

                FileDownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException ex) {
                ex.printStackTrace();
                // The message sent is the exception's own message, which may be null.
                broadcastError(fromUri, ex.getMessage(), requestIntent);
                toFile = null;
            } finally {
                // The lock is released only if it is held, which covers both a failed acquire and
                // a null lock.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }

        } else {
            toFile = null;
        }
        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralsator.souratalkahfmichary.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so that a transfer still running on the worker thread sees the stop
        // through the listener's return value.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent requestIntent) {
        fromUri = requestIntent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
        timestamp = requestIntent.getLongExtra("com.ralsator.souratalkahfmichary.extra.TIMESTAMP", 0);
        String toPath = requestIntent.getStringExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH");
        String acceptHeader = requestIntent.getStringExtra("com.ralsator.souratalkahfmichary.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = requestIntent.getStringArrayListExtra("com.ralsator.souratalkahfmichary.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true. A missing timestamp reads as 0, which disables the timestamp
        // check for cancel requests.
        boolean overwrite = requestIntent.getBooleanExtra("com.ralsator.souratalkahfmichary.extra.OVERWRITE", true);

        // Both extras are required; without them, an ERROR broadcast is sent and nothing is
        // downloaded.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), requestIntent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, requestIntent);

        // Cancellation wins even if a file was produced. A null file with no cancel means either
        // an ERROR was already broadcast or the paths were null.
        if (cancelled) {
            broadcastCancelled(fromUri, requestIntent);
        } else if (file != null) {
            String filePath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
            intent.putExtra("com.ralsator.souratalkahfmichary.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ralsator.souratalkahfmichary.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.ralsator.souratalkahfmichary.extra.TIMESTAMP", 0);
                // A cancel applies only to the current request or a later one. For example, a
                // cancel timestamp of 100 against a current 200 fails the check, while 0 on either
                // side passes.
                boolean timestampCheck = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // && binds tighter than ||. A cancel without a URI stops whatever is running,
                // while a cancel with a URI must be non-empty, equal to the current URI and pass
                // the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampCheck) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
                // Cancel intents are not queued, so they never reach onHandleIntent.
                return START_NOT_STICKY;
            }
        }
        // Every other intent is queued by IntentService for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relays FileDownloadHelper progress as PROGRESS broadcasts, and reports cancellation back to
     * the helper through the return value of onProgress.
     */
    final class DownloadProgressListener implements FileDownloadHelper.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Gives 5% of the total or 2 MiB, whichever is larger. For example, a 100 MiB total
            // gives 5 MiB, while a 10 MiB total gives 0.5 MiB, so 2 MiB is used. Before
            // setTotalBytes is called, totalBytes is 0 and the 2 MiB floor applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.ralsator.souratalkahfmichary.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.FROM_URI", fromUri);
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.ralsator.souratalkahfmichary.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns true once the download is cancelled, and from then on no more PROGRESS
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
