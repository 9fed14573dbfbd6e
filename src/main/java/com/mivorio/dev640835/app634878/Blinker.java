package com.mivorio.dev640835.app634878;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick periodically on the main looper between start() and stop(); the screens use it to
 * blink the current time while playback is paused.
 */
public class Blinker {
    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Begins blinking; the first tick comes one interval later. A second start() while running does
     * nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /**
     * Ends blinking; no tick runs after this returns (on the main thread).
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
