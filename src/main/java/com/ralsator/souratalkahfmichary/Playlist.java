package com.ralsator.souratalkahfmichary;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play position and modes. A player screen builds it from its track
 * resources, or a playlist manager loads, expands and saves it; AudioService plays it and keeps
 * its current index and playback state.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * ONE_TRACK and OFF act only when a track ends; a MANUAL move ignores them at the end of the
     * list.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: a user's command, or the end of the track being played. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** Same as the name: playlists built again from the same resources are the same playlist. */
    public String id;
    /** "folder/playlist", e.g. "Audio220490/playlist_0". */
    public String name;
    /** The asset folder of the tracks: the name's part before the last '/', or null. */
    public String folder;
    /** Full class name of the activity that shows this playlist. */
    public String className;
    /** className without its package; "" when there is none. */
    public String simpleClassName = "";
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String author;
    public String frequency;
    public String category;
    public String commentary;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /** Play order of the item indexes under SHUFFLE. */
    public List<Integer> shuffleOrder;
    /**
     * The list is final and changed in place. shuffleOrder is rebuilt whenever its size no longer
     * matches.
     */
    public final List<AudioItem> items = new ArrayList<>();
    /**
     * Volatile so that a change made by the service's thread is seen by readers on other threads.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track. setCurrentIndex accepts any value, so readers go through
     * getItem, which gives null for an index outside the list.
     */
    private volatile int currentIndex = -1;

    /**
     * Instances come only through Builder, which fromJson uses as well.
     */
    private Playlist() {
    }

    /** Whether the track types hold a podcast feed, which only an expansion can turn into items. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Only indexes present in both arrays are checked, so a FEED type with no file entry does
        // not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.FEED.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Playlists keep no state shared between them, so there is nothing to check. */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // This compares identity, not equals, so an equal item loaded again is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is this one, perhaps loaded or built again: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other is a playlist with the same stored content. */
    public boolean isEqualTo(Object other) {
        try {
            // Both sides go through toJson, so what it leaves out (modes, shuffle order, current
            // index, playback state) never counts. Any failure to serialize counts as not equal.
            return other instanceof Playlist && toJson().toString().equals(((Playlist) other).toJson().toString());
        } catch (JSONException e) {
            return false;
        }
    }

    /** Builds a new random play order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Position p plays item order[p]; for 3 items, [2, 0, 1] plays item 2 first.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and tells whether there is one to play. At the end of
     * a track ONE_TRACK stays on it, and at the end of the list ALL_TRACKS starts over while OFF
     * ends there. A MANUAL move always goes on, from the last track to the first.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list never moves, and currentIndex is left as it is.
        if (items.isEmpty()) {
            return false;
        }
        boolean ended = reason == AdvanceReason.TRACK_ENDED;
        // ONE_TRACK repeats only on TRACK_ENDED and only with a valid current track; with no
        // current track it falls through and moves on.
        if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track (-1), the position becomes 0 in both modes, since
        // shuffleOrder.indexOf(-1) is -1. So the first track in play order comes next.
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            // After the last track ends with OFF, currentIndex stays on that last track.
            // ALL_TRACKS and any MANUAL move wrap to the start.
            if (ended && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playIndex(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first track to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // The first position or no current track wraps to the last position; for example, 5
            // items at position 0 go to 4.
            int position = playPosition(currentIndex) - 1;
            currentIndex = playIndex(position < 0 ? items.size() - 1 : position);
        }
    }

    private boolean isShuffled() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        // A missing order, or one built for a different item count, is rebuilt, which reshuffles
        // the whole play order. A change that keeps the count keeps the old order.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int playPosition(int index) {
        // indexOf is linear in the list size.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int playIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            // JSONObject.put with a null value leaves the key out, and fromJson's optString(...,
            // null) reads a missing key back as null.
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("date", item.date)
                    .put("duration", item.duration).put("type", item.type != null ? item.type.name() : null));
        }
        // Only content is written: modes, shuffle order, current index and playback state are not
        // saved.
        return new JSONObject().put("id", id).put("name", name).put("className", className)
                .put("creator", creator).put("info", info).put("annotation", annotation).put("image", image)
                .put("author", author).put("frequency", frequency).put("category", category)
                .put("commentary", commentary).put("items", array);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // Going through Builder gives a loaded playlist the same id fallback, folder and simple
        // class name as a built one. Modes come back as SEQUENTIAL and OFF.
        Builder builder = new Builder(null);
        builder.id = json.optString("id", null);
        builder.name = json.optString("name", null);
        builder.activityClassName = json.optString("className", null);
        Playlist playlist = builder.playlist;
        playlist.creator = json.optString("creator", null);
        playlist.info = json.optString("info", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.image = json.optString("image", null);
        playlist.author = json.optString("author", null);
        playlist.frequency = json.optString("frequency", null);
        playlist.category = json.optString("category", null);
        playlist.commentary = json.optString("commentary", null);
        // A missing "items" key fails the load, while every other key is optional.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String type = object.optString("type", null);
            // An unknown type name throws IllegalArgumentException, which is not a JSONException,
            // so readPlaylist passes it on as it is.
            AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                    object.optString("description", null), type != null ? AudioItem.Type.valueOf(type) : null);
            item.album = object.optString("album", null);
            item.artist = object.optString("artist", null);
            item.year = object.optString("year", null);
            item.date = object.optString("date", null);
            // A missing duration reads as 0.
            item.duration = object.optInt("duration");
            playlist.items.add(item);
        }
        return builder.build();
    }

    private static String at(String[] array, int index) {
        // A null array or an index past its end gives null.
        return array != null && index < array.length ? array[index] : null;
    }

    /** Builds a playlist from the screen's settings and its track resources. */
    public static class Builder {
        public String name;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /** The playlist's id when it differs from the name (a loaded or expanded playlist). */
        String id;
        /** Set when an expansion failed: build gives null. */
        boolean failed;
        final Playlist playlist = new Playlist();

        /** The context is not kept; fromResources takes its own. */
        public Builder(Context context) {
        }

        /** Adds one item per entry of the track resource arrays. */
        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            // files sets the item count. Titles, descriptions and types shorter than files give
            // null for the rest, and their extra entries are ignored.
            for (int i = 0; i < files.length; i++) {
                add(files[i], at(titles, i), at(descriptions, i), at(types, i));
            }
            return this;
        }

        void add(String file, String title, String description, String type) {
            // type must be null or the name of an AudioItem.Type; any other value throws
            // IllegalArgumentException.
            playlist.items.add(new AudioItem(file, title, description, type != null ? AudioItem.Type.valueOf(type) : null));
        }

        public Playlist build() {
            if (failed) {
                return null;
            }
            // The id falls back to the name, so playlists built with the same name are the same
            // playlist.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            int slash = name != null ? name.lastIndexOf('/') : -1;
            // "Audio220490/playlist_0" gives "Audio220490". A name with no '/', or with '/' only
            // at the start, gives null.
            playlist.folder = slash > 0 ? name.substring(0, slash) : null;
            playlist.className = activityClassName;
            // "a.b.PlayerActivity" gives "PlayerActivity"; a name without '.' is kept whole, since
            // lastIndexOf gives -1 and the substring starts at 0.
            playlist.simpleClassName = activityClassName != null
                    ? activityClassName.substring(activityClassName.lastIndexOf('.') + 1) : "";
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // Every build returns the same Playlist object, not a copy, so later add calls change
            // a playlist that has already been built.
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir: {"lastUpdatedMillis": ...,
     * "playlist": {...}}. A load reads the header, then the playlist.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING,
            RUNNING,
            COMPLETE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile StoreState state = StoreState.PENDING;
        /** When the playlist was saved, in ms since the epoch; set by readHeader and save. */
        public volatile long lastUpdatedMillis;
        private final Playlist playlist;
        private JSONObject stored;

        /** A store to load a playlist with. */
        public PlaylistStore() {
            this(null);
        }

        /** A store to save this playlist with. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /** Reads the file and its lastUpdatedMillis; a missing file throws FileNotFoundException. */
        public void readHeader(Context context, String filename) throws IOException {
            // A store cancelled before the read returns at once, reads nothing and stays
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            // A cancel during the read does not stop it, but complete keeps the CANCELLED state.
            state = StoreState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole file is read into memory before it is parsed.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                stored = new JSONObject(out.toString("UTF-8"));
                // A file without lastUpdatedMillis fails like unreadable JSON.
                lastUpdatedMillis = stored.getLong("lastUpdatedMillis");
            } catch (IOException | JSONException e) {
                state = StoreState.FAILED;
                // JSON errors are wrapped so that callers handle a single type.
                // FileNotFoundException, being an IOException, passes through as it is.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist of the file that readHeader read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Needs a readHeader that succeeded, since stored holds the JSON it read.
                Playlist loaded = fromJson(stored.getJSONObject("playlist"));
                // The result is returned even when the store was cancelled meanwhile; the state
                // then stays CANCELLED.
                complete();
                return loaded;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Needs a store made with a playlist; the no-argument store has none to write.
            state = StoreState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The time is taken before writing, so the field and the saved value match.
                lastUpdatedMillis = System.currentTimeMillis();
                out.write(new JSONObject().put("lastUpdatedMillis", lastUpdatedMillis)
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                state = StoreState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            complete();
        }

        private void complete() {
            // Only RUNNING moves on, so a CANCELLED or FAILED state is kept.
            if (state == StoreState.RUNNING) {
                state = StoreState.COMPLETE;
            }
        }
    }

    /**
     * Builds a playlist from track resource arrays: one item per entry, except that a podcast feed
     * entry is fetched and each of its RSS items becomes an episode. cancel stops it from another
     * thread.
     */
    public static class PlaylistExpander {
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public String author;
        public String frequency;
        public String category;
        public String commentary;
        /** The template's screen class, kept by the expanded playlist. */
        public String className;
        private final String playlistId;
        private final String playlistName;
        /**
         * Volatile so that a cancel from another thread is seen by the loops of expand and
         * addEpisodes.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;

        public PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        public boolean isPending() {
            return state == PlaylistStore.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLED;
        }

        /** The expansion stops at its next check, at the latest when the feed has been read. */
        public void cancel() {
            state = PlaylistStore.StoreState.CANCELLED;
        }

        /** The builder's build gives null when a feed could not be read. */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The builder is returned rather than a playlist; its build gives null if any feed
            // failed.
            Builder builder = new Builder(null);
            builder.id = playlistId;
            builder.name = playlistName;
            builder.activityClassName = className;
            Playlist playlist = builder.playlist;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.author = author;
            playlist.frequency = frequency;
            playlist.category = category;
            playlist.commentary = commentary;
            // A cancel before expand starts keeps CANCELLED; the loop then adds nothing, though
            // the metadata is still copied.
            if (!isCancelled()) {
                state = PlaylistStore.StoreState.RUNNING;
            }
            // Items keep the order of the arrays, with a feed's episodes in place of its entry.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = at(trackTypes, i);
                if (AudioItem.Type.FEED.name().equals(type)) {
                    try {
                        addEpisodes(playlist.items, files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A failed feed fails the whole build, but the remaining entries are still
                        // read.
                        builder.failed = true;
                    }
                } else {
                    builder.add(files[i], at(titles, i), at(descriptions, i), type);
                }
            }
            // A cancelled expansion returns a builder holding the items read so far, and the state
            // stays CANCELLED.
            if (!isCancelled()) {
                state = PlaylistStore.StoreState.COMPLETE;
            }
            return builder;
        }

        /** Fetches an RSS 2.0 feed and adds its items as episodes. */
        private void addEpisodes(List<AudioItem> items, String feedUrl) throws IOException, XmlPullParserException {
            // An error status makes getInputStream throw an IOException, which marks the build as
            // failed.
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = feedConnection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, getName keeps the prefix, which is how "itunes:duration"
                // matches.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                // Cancel is checked at every parse event, so the rest of the feed is skipped.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        // Every <item> adds an episode at once; one without an enclosure keeps a
                        // null uri.
                        episode = new AudioItem(null, null, null, AudioItem.Type.EPISODE);
                        items.add(episode);
                    } else if (episode == null) {
                        // Tags before the first <item>, such as the channel's own title and
                        // description, are skipped.
                        continue;
                    } else if ("title".equals(tag)) {
                        episode.title = parser.nextText();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText();
                    } else if ("enclosure".equals(tag)) {
                        // The URL is read from the enclosure's attribute, since the element
                        // carries no text.
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("pubDate".equals(tag)) {
                        episode.date = parser.nextText();
                    } else if ("itunes:duration".equals(tag)) {
                        episode.duration = toSeconds(parser.nextText());
                    }
                }
            } finally {
                feedConnection.disconnect();
            }
        }

        /** "ss", "mm:ss" or "hh:mm:ss" in seconds; 0 when unreadable. */
        private static int toSeconds(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723, and "90" gives 90. An empty
                    // text or an empty part gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
