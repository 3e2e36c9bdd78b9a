/*
 * A mutable record per location, which AudioCacheMap reads and writes field by field. Its defaults
 * mean not downloaded, state NONE, no saved position and an empty path.
 */
package com.GalviTia.Eric;

import android.content.Context;

/** The cache's record of one location: its file, whether it is downloaded, its state and position. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /** The state's text, from the cache_state_labels array in the order of the constants. */
        public String getLabel(Context context) {
            // The array needs one entry per constant, in the order declared; a shorter array
            // throws ArrayIndexOutOfBoundsException.
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    /**
     * Every lookup of an unknown location returns this item, so its fields must stay at their
     * defaults.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    /** The saved playback position in milliseconds, or -1 when none is saved. */
    public int progress = -1;
    public String filePath = "";

    /** The one shared item that stands for no item. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
