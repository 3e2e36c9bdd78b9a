/*
 * When run, starts the stored intent from the stored activity on the calling thread; each call to
 * run starts it again.
 */
package com.GalviTia.Eric;

import android.app.Activity;
import android.content.Intent;

/** Starts the episode screen with the given intent. */
final class EpisodeLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    EpisodeLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
