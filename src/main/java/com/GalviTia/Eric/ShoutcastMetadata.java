/*
 * Holds one SHOUTcast status reading as StreamInfoTask fills it; counts default to 0 and the name
 * to null.
 */
package com.GalviTia.Eric;

/** A SHOUTcast server's status of its stream. */
public class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /** Non-zero while the stream is up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamName;

    /** The one shared instance that stands for no status. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getStreamName() {
        // Answers "" rather than null when no stream name was set.
        return streamName != null ? streamName : "";
    }
}
