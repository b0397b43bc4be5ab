package com.ralsator.souratalkahfmichary;

/**
 * How an episode is played: streamed from its URI, or downloaded into the cache first.
 */
public enum PlayerType {
    /**
     * STREAM plays straight from the item's URI.
     */
    STREAM,
    /**
     * DOWNLOAD waits for the item's file in the cache.
     */
    DOWNLOAD
}
