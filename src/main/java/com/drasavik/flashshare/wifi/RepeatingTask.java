/*
 * Timer on the main handler. start posts this object after delayMillis, and each run calls
 * tick.onTick. If repeating, it posts again with the same delay, until cancel clears running and
 * removes pending posts.
 */
package com.drasavik.flashshare.wifi;

public final class RepeatingTask implements Runnable {
    private volatile boolean running;
    private volatile boolean repeating;
    private long delayMillis;
    private TimerCallback tick;

    public final void cancel() {
            running = false;
            MainHandler.getMainHandler().removeCallbacks(this);
    }

    public final void start(long delayMillis, boolean repeating, TimerCallback tick) {
            this.delayMillis = delayMillis;
            this.repeating = repeating;
            running = true;
            this.tick = tick;
            MainHandler.getMainHandler().postDelayed(this, delayMillis);
    }

    @Override
    public final void run() {
            if (running) {
                    tick.onTick();
                    if (repeating) {
                            MainHandler.getMainHandler().postDelayed(this, delayMillis);
                    }
            }
    }
}
