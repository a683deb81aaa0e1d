/*
 * Counts elapsed seconds in steps of period on the main thread and reports each step to every
 * registered listener with the listener's own target. start resets the count and schedules the
 * first tick one period ahead. Each tick reschedules itself while started is set. stop clears the
 * flag and drops any pending tick.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A clock that ticks every period seconds on the main thread and tells its listeners the seconds
 * gone since start.
 */
public class TimeMachine {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside onTick without
     * disturbing the loop that is calling it.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final long period;
    private long current;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The count is raised before listeners are told. With period 60, the first tick
            // reports 60 and the third reports 180.
            current += period;
            for (Listener listener : listeners) {
                listener.onTick(started, period, current, listener.target);
            }
            // Checked after the listeners run, so a listener that calls stop during its tick also
            // ends the chain.
            if (started) {
                handler.postDelayed(this, period * 1000);
            }
        }
    };

    /** @param period Seconds between ticks. */
    public TimeMachine(long period) {
        this.period = period;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        // The count restarts at zero, and the first tick comes a full period later rather than at
        // once.
        current = 0;
        handler.postDelayed(tick, period * 1000);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Hears the ticks until it reaches its target, in seconds.
     */
    public abstract static class Listener {
        protected final long target;

        public Listener(long target) {
            this.target = target;
        }

        /**
         * @param current Seconds since the clock started.
         * @param total   This listener's target.
         */
        public abstract void onTick(boolean started, long period, long current, long total);
    }
}
