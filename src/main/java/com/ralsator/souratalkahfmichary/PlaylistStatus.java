package com.ralsator.souratalkahfmichary;

/**
 * Status of the last load, expansion or save of a playlist manager. The names are stored in
 * shared preferences and sent in broadcasts, so they must not be renamed.
 */
public enum PlaylistStatus {
    /**
     * The values group by operation: a running state, then its outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
