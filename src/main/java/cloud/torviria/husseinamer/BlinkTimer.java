/*
 * Calls blink on the main looper every 500 ms: start posts tick once, each tick runs blink and
 * reposts itself while running holds, and stop clears running and drops the pending tick.
 */
package cloud.torviria.husseinamer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at a blink rate, from start() until stop().
 */
public class BlinkTimer {
    private static final long BLINK_INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                blink.run();
                handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // A second start while running would post a second tick chain and double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
