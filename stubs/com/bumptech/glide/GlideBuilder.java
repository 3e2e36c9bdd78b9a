/*
 * Stand-in for Glide's obfuscated GlideBuilder: field g is the decode format Glide's bitmaps use
 * (null: Glide's own default).
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    public DecodeFormat g;
}
