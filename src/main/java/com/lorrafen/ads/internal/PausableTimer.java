package com.lorrafen.ads.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Handler-based timer
 */
public abstract class PausableTimer extends Handler {

    /**
     * The number of milliseconds in the interval between each tick
     */
    private long intervalMillis = 0;
    private boolean running = false;

    /**
     * Ticks counter
     */
    private int tickCount;
    /**
     * Total time passed in millis
     */
    private long elapsedMillis;
    /**
     * Time that was remaining to trigger next task execution
     */
    private long remainingDelay;
    /**
     * Timestamp of last tick
     */
    private long lastTickTime;

    /**
     * Re-posts itself while onTick returns false, and does nothing unless the timer is running.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public final void run() {
            if (running) {
                final long now = SystemClock.uptimeMillis();
                // Elapsed time is measured, not assumed, so handler lag is counted in
                // elapsedMillis.
                final long tickTime = now - lastTickTime;

                elapsedMillis += tickTime;
                lastTickTime = now;

                // The first tick is numbered 0.
                if (!onTick(tickCount++, elapsedMillis)) {
                    // The next delay counts from this tick, so lag accumulates instead of being
                    // caught up.
                    postDelayed(this, intervalMillis);
                } else {
                    running = false;
                    // Not called on pause or reset, only when onTick asks to stop.
                    onFinished();
                }
            }
        }
    };

    /**
     * Uses the calling thread's looper; the state is unsynchronized, so use the timer from that
     * thread.
     */
    public PausableTimer(long intervalMillis) {
        super();
        initState(intervalMillis);
    }

    public PausableTimer(long intervalMillis, Looper looper) {
        super(looper);
        initState(intervalMillis);
    }

    private void initState(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        running = false;
        elapsedMillis = 0;
        remainingDelay = 0;
    }

    /**
     * Start timer
     */
    public void start() {
        startAfter(0);
    }

    /**
     * Start timer after given delay
     *
     * @param delayMillis delay before first task execution
     */
    public void startAfter(long delayMillis) {
        if (running) {
            return;
        }

        running = true;
        // Time spent paused is excluded because counting restarts now.
        lastTickTime = SystemClock.uptimeMillis();
        // Resumes the interrupted interval: with a 1000 ms interval paused 300 ms after a tick,
        // the next tick comes 700 ms plus delayMillis after restart.
        postDelayed(tickRunnable, remainingDelay + delayMillis);
    }

    /**
     * Pause timer
     */
    public void pause() {
        if (running) {
            running = false;
            removeCallbacks(tickRunnable);

            final long currentTime = SystemClock.uptimeMillis();
            final long timeSinceLastTick = currentTime - lastTickTime;
            // Negative if the pause came later than a tick was due; Handler treats a negative
            // delay as zero.
            remainingDelay = intervalMillis - timeSinceLastTick;
            elapsedMillis += timeSinceLastTick;
            lastTickTime = currentTime;
        }
    }

    /**
     * Called on each timer tick. Return true to stop timer or false to re-schedule next tick
     *
     * @param tick          Ticks passed
     * @param totalMillis   Total time passed
     * @return True to stop the timer
     */
    protected abstract boolean onTick(int tick, long totalMillis);

    /**
     * Called only if onTick returned true to stop timer
     */
    protected void onFinished() {

    }

    /**
     * Reset timer to initial state
     */
    public final void reset() {
        // Leaves the timer stopped; start is needed again, and the first tick then waits only the
        // start delay.
        pause();
        tickCount = 0;
        elapsedMillis = 0;
        remainingDelay = 0;
    }

    /**
     * Returns whether timer is running
     */
    public final boolean isRunning() {
        return running;
    }

    /**
     * Returns time passed, that was measured
     *
     * @return elapsed time in millis
     */
    public final long getElapsedMillis() {
        return elapsedMillis;
    }
}
