/*
 * Drives a repeating Handler callback on the thread that built the timer. task reposts itself
 * every 500 ms for as long as running stays true.
 */
package com.GalviTia.Eric;

import android.os.Handler;

/**
 * Runs a runnable every interval while running is set. The owner posts task to handler and sets
 * running to start it, and removes task and clears running to stop it.
 */
public class BlinkTimer {

    public final Handler handler = new Handler();
    public final long interval = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // running is checked after each blink, so clearing it alone still lets one already
                // posted run go through before the cycle ends.
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
