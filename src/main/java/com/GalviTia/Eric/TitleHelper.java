/*
 * Looks up the app's label resource and turns it into a string.
 */
package com.GalviTia.Eric;

import android.content.Context;

/** The app's title, used where nothing better can be shared. */
final class TitleHelper {

    /** The string resource of the app's label, or 0 when it has none. */
    static int getTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getTitle(Context context, int titleId) {
        // Ids of 0 or below yield "" without a resource lookup.
        return titleId > 0 ? context.getString(titleId) : "";
    }
}
