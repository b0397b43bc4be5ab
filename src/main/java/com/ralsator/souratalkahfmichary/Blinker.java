package com.ralsator.souratalkahfmichary;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about twice a second, from start until stop; the screens use it
 * to blink their time label.
 */
public class Blinker {
    /**
     * Half a second between ticks, so a label toggled on each tick shows for 500 ms and hides for
     * 500 ms.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop posts itself again after every tick, so ticks go on until stop removes the
            // pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; a call while they run changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
