package com.ralsator.souratalkahfmichary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a podcast episode that can be streamed or downloaded,
 * or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track, named in the playlists' track type resource arrays. */
    public enum Type {
        /** A file in the app's assets, in the playlist's folder. */
        ASSET,
        /** A podcast episode: streamed from its URI or played from the download cache. */
        EPISODE,
        /** A live stream: played from its URI only. */
        LIVE_STREAM,
        /** A podcast feed: expanded into its episodes. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its URI is null, so areSame is false against it, even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** Publication date text, as the feed gives it. */
    public String date;
    /** Duration in seconds; 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both items are there and name the same URI. */
    public static boolean areSame(AudioItem item1, AudioItem item2) {
        // Items without a URI never match anything, not even themselves.
        return item1 != null && item2 != null && item1.uri != null && item1.uri.equals(item2.uri);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Stored on the device: an asset. */
    public boolean isLocal() {
        return type == Type.ASSET;
    }

    /** Played from the network only: a live stream. */
    public boolean isRemote() {
        return type == Type.LIVE_STREAM;
    }

    /** Can be downloaded into the cache: an episode. */
    public boolean isDownloadable() {
        // FEED items are none of local, remote or downloadable.
        return type == Type.EPISODE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match createFromParcel's reads exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        // Written by name, or null when there is no type.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that Type does not have.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
