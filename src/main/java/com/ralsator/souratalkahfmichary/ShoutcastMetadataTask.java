/*
 * On the task's background thread, the page path is resolved against the stream URL and the whole
 * page is read into memory. Its tags are then stripped and the text is split into seven comma
 * fields that fill a StreamMetadata. A failure to connect, read or parse gives null.
 */
package com.ralsator.souratalkahfmichary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's server: "current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title" in the page's body.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // "/7.html" is an absolute path, so it replaces the stream URL's path and keeps its
            // scheme, host and port.
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // The servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each to connect and to read, so that a silent server ends the task with
            // null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, count);
                }
            }
            // The limit of 7 keeps commas of the song title in the last field, e.g.
            // "5,1,9,100,4,128,Song, part 2" gives the title "Song, part 2". Fewer fields throw
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, both
            // caught below.
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike; connection is null only when building or opening
            // the URL threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
