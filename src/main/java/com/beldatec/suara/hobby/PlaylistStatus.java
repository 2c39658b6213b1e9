/*
 * The stored and sent value is each constant's name(), so renaming a constant changes those
 * values.
 */
package com.beldatec.suara.hobby;

/** Status of a PlaylistManager; the names are stored in preferences and sent in extras */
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
