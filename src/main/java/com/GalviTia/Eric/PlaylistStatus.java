/*
 * Covers loading, expanding and saving, each with running, finished and error states; only loading
 * and expanding can be cancelled.
 */
package com.GalviTia.Eric;

/** The last status of Podcast26353_PlaylistManager, stored by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
