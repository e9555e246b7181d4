/*
 * Names the phases of loading, expanding and saving, each with its in-progress state and its end
 * states.
 */
package com.daldavan.vannyvabiola;

/**
 * The steps of the playlist managers' work, as they store them for other components.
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
