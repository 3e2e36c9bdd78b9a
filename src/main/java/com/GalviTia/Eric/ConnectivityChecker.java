/*
 * Static checks that take no Context: they reach the application through
 * ActivityThread.currentApplication(), so they work only once the app process is running.
 */
package com.GalviTia.Eric;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** The device's network and storage state, read from the running application. */
final class ConnectivityChecker {

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network counts as not connected.
        return info != null && info.isConnected();
    }

    static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
