package com.ralsator.souratalkahfmichary;

/**
 * What a metadata task found out about a track: the tags of a file, or the status of a live
 * stream's server (listener counts, bitrate and the song being played).
 */
public class StreamMetadata {
    /**
     * Its fields are public, so a write to them changes what every later empty() returns.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero when the stream's server reports it online. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * The strings start as "", so readers need no null check unless null is assigned.
     */
    public String songTitle = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The one metadata that stands for none; compared by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song a stream plays or the title tag of a file; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
