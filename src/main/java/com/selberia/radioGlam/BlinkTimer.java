package com.selberia.radioGlam;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner starts it by posting runnable and
 * setting running, and stops it by removing runnable and clearing running.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final Runnable runnable;
    long interval = 500L;
    boolean running;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
