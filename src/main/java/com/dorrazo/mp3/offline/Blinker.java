package com.dorrazo.mp3.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running, for example to blink a view.
 * The caller starts it by posting runnable and setting running; stop ends it.
 */
public class Blinker {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public final Runnable runnable;

    public Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
