/*
 * Points at the generated ScrimInsetsFrameLayout attribute array itself, not a copy, so its
 * indexes match R.styleable's.
 */
package com.GalviTia.Eric;

/** Resource ids that the controls made for other screens read. */
public final class ResourceIds {

    public static final class ResourceStyleables {
        /** insetForeground: the drawable painted over the system-window insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
