/*
 * Looks up a screen's name by its index in a string array resource, giving an empty string for any
 * index outside the array.
 */
package com.GalviTia.Eric;

import android.content.Context;

/** Names of the app's screens in R.array.activity_000_classes. */
final class ActivityNames {

    /** The name at index, or "" when there is none. */
    static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
