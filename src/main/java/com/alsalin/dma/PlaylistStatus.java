/*
 * Lists the playlist manager's states: in progress, done, failed or cancelled for each of loading,
 * expanding and saving.
 */
package com.alsalin.dma;

/**
 * What the playlist manager is doing, or how its last job ended.
 */
public enum PlaylistStatus {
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
