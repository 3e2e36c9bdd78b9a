/*
 * An episode either plays straight from its remote location or after its file has been fetched.
 */
package com.GalviTia.Eric;

/** The values of the DEFAULT_PLAY_MODE preference: stream an episode, or download it and then play. */
public enum PlayMode {
    STREAM, DOWNLOAD
}
