/*
 * Repeats a Runnable on the main thread every 500 ms between start and stop, using a
 * self-reposting loop and a running flag that prevents a second loop.
 */
package com.beldatec.suara.hobby;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, between start and stop */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The first tick runs right after start and then every INTERVAL ms. The delay is
            // counted after each tick ends, so a slow tick pushes the later ones back.
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already started */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    /** Stops ticking; the caller restores what the ticks changed */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
