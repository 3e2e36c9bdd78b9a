/*
 * Single-method callback that receives a track's tags once looked up.
 */
package com.GalviTia.Eric;

/** Told a track's tags, or null when there are none. */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
