/*
 * Stand-in for the hooks of the ad / interstitial service the screens call (init, prepareContent,
 * handleRestart, onActivityStopped): that service is not rebuilt, so they do nothing. runTask runs
 * the task at once, as it does when no interstitial is due.
 */
package com.GalviTia.Eric;

import android.app.Activity;

final class PreferenceUtils {

    /**
     * Can be called any number of times in any order; none keeps state.
     */
    static void init() {
    }

    static void prepareContent() {
    }

    static void handleRestart() {
    }

    static void onActivityStopped(Activity activity) {
    }

    /**
     * Runs synchronously on the caller's thread; the task's exceptions reach the caller, and the
     * activity is not used.
     */
    static void runTask(Activity activity, Runnable task) {
        task.run();
    }
}
