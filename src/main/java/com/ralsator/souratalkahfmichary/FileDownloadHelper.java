package com.ralsator.souratalkahfmichary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URI into a file over HTTP, reporting progress to a listener that can stop it.
 */
public class FileDownloadHelper {

    public interface ProgressListener {
        /** Number of bytes between two progress reports. */
        int getBufferSize();

        /** Reports the bytes read so far; returning true stops the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri into toFile. The data goes to a temporary file that is renamed when it is
     * complete, so a failed or stopped download leaves no file under the final name.
     *
     * @throws IOException when the server refuses, answers with an unacceptable content type, or
     *                     the transfer breaks
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // The part file sits beside the target with ".part" appended; for example, "a.mp3" becomes
        // "a.mp3.part".
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails before a byte is written.
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg", so the set must hold lowercase
                // types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }

            // This is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            long progressBytes = 0;
            long reportedBytes = 0;
            boolean stopped = false;
            byte[] buffer = new byte[8192];
            // The part file is created only after the status and type checks pass.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int count;
                // stopped is checked before each read, so a stop takes effect without reading
                // further.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A report comes once getBufferSize bytes have arrived since the last one.
                    // With full 8192-byte reads and a buffer size of 20000, reports fall at 24576,
                    // 49152, and so on.
                    if (progressBytes - reportedBytes >= listener.getBufferSize()) {
                        reportedBytes = progressBytes;
                        stopped = listener.onProgress(progressBytes);
                    }
                }
            }
            // A last report covers the tail after the last report, so the listener sees the final
            // count unless it has already stopped the download.
            if (!stopped && reportedBytes < progressBytes) {
                stopped = listener.onProgress(progressBytes);
            }
            // A stopped download is not renamed and throws nothing, so the target keeps whatever
            // it held before.
            if (!stopped && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            // Runs on every path. After a successful rename the part file no longer exists, so
            // this does nothing.
            partFile.delete();
            connection.disconnect();
        }
    }
}
