/*
 * Wraps a single Handler on the main looper to post, delay, repeat and cancel runnables. Each
 * instance's cancel methods affect only posts made through it.
 */
package cn.m4399.operate.aga.anti;

import android.os.Handler;
import android.os.Looper;

final class MainHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    void repeatForever(final Runnable runnable, final long delay) {
        repeat(runnable, delay, Integer.MAX_VALUE);
    }

    /**
     * Each run reschedules itself with one fewer repeat. Example: repeat(r, 5000, 3) runs r at
     * about 5, 10 and 15 seconds. A delay of 0 or less posts r once and does not repeat.
     */
    void repeat(final Runnable runnable, final long delay, final int repeat) {
        if (repeat <= 0) {
            return;
        }

        if (delay <= 0) {
            handler.post(runnable);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    repeat(runnable, delay, repeat - 1);
                }
            }, delay);
        }
    }

    void cancelAllLater() {
        // Clears everything still pending 30 ms later, including posts made in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
            }
        }, 30);
    }

    void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    void cancelAll() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
