/*
 * Shared static holder; its fields are written directly, never through methods.
 */
package com.GalviTia.Eric;

/** The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout read it; 0 until then. */
public final class TextureLimits {

    public static int maxWidth;
    public static int maxHeight;
}
