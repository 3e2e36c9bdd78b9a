/*
 * Declares the per-location cache operations that AudioCacheMap implements. Setters record state,
 * while getters report defaults for unknown locations rather than failing.
 */
package com.GalviTia.Eric;

/** A map from locations to their CacheItems, with the directory their files are downloaded to. */
public interface AudioCacheStore {

    /** The item of the location, or CacheItem.empty(). */
    CacheItem getItem(String urlOfItem);

    String getDirectory();

    void setListener(StatusListener listener);

    void setProgress(String urlOfItem, int perc);

    void setProgressStatus(String urlOfItem, int perc, CacheItem.CacheState status);

    void setStatus(String urlOfItem, CacheItem.CacheState status);

    void setFilePath(String urlOfItem, String filePath);

    void setDownloaded(String urlOfItem, boolean isDownloaded);

    /**
     * True once any setter has touched the location, even if it was never downloaded.
     */
    boolean contains(String urlOfItem);

    /** Whether the location's file was downloaded. */
    boolean isCached(String urlOfItem);

    /** The saved position, or -1. */
    int getProgress(String urlOfItem);

    /** The item's state, or NONE. */
    CacheItem.CacheState getStatus(String urlOfItem);

    /** The item's file path, or "". */
    String getFilePath(String urlOfItem);

    /**
     * The last path segment of getFilePath's result.
     */
    String getFileName(String urlOfItem);

    /** A new path in the directory, named after the location, at which no file is yet. */
    String createFilePath(String urlOfItem);
}
