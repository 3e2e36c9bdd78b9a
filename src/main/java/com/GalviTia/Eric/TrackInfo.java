/*
 * Plain mutable holder whose tag fields are public strings, null until set.
 */
package com.GalviTia.Eric;

/** Tags of a track. */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
