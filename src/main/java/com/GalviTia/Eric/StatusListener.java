/*
 * Callback for state changes of cache items, keyed by item location.
 */
package com.GalviTia.Eric;

/** Told of every change of a cache item's state. */
public interface StatusListener {

    void onStatusChanged(String urlOfItem, CacheItem.CacheState newStatus);
}
