package com.ralsator.souratalkahfmichary;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Finds a track's metadata off the main thread and hands it to the listener on the main thread;
 * null when it could not be read. A cancelled task hands nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Listener {
        void onMetadataReady(StreamMetadata metadata);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // AsyncTask calls this on the main thread with the result of doInBackground, which may be
        // null.
        listener.onMetadataReady(metadata);
    }

    /** The title, artist, album and year tags of the retriever's source, then releases it. */
    static StreamMetadata readTags(MediaMetadataRetriever retriever) {
        // Releasing in finally frees the retriever even when reading a tag throws.
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // A failed release is only logged, so the tags already read are still returned.
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become "", so no field of the result is null.
        return value != null ? value : "";
    }
}
