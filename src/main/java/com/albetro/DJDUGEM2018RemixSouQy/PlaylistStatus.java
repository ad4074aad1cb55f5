/*
 * Values are kept by name, so renaming a constant stops stored values from matching; each row
 * belongs to one step.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Where a playlist service's last LOAD, EXPAND or SAVE stands; kept by name in preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
