package com.mivorio.dev638744.app785905;

import android.os.Handler;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkTimer {

    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
