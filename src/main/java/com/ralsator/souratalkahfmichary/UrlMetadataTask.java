/*
 * Opens the URI with MediaMetadataRetriever on the background thread and passes it to readTags; a
 * source that cannot be set, or a failing read, returns null instead of metadata.
 */
package com.ralsator.souratalkahfmichary;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
