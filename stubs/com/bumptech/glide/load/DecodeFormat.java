/*
 * Stand-in for Glide's DecodeFormat: the bitmap configuration a decode prefers.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    /**
     * Glide also has PREFER_RGB_565, which this stub lacks.
     */
    PREFER_ARGB_8888
}
