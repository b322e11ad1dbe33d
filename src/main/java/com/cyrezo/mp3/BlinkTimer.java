package com.cyrezo.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(), e.g. to blink
 * the time of a paused track.
 */
final class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts blinking; a timer already running starts over.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
