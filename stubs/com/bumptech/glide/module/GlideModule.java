/*
 * Stand-in for Glide's obfuscated GlideModule: a module named in the manifest's meta-data (value
 * "GlideModule") that a(builder) lets change the GlideBuilder.
 */
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {

    void a(GlideBuilder builder);
}
