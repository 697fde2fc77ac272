/*
 * A pool thread's Runnable that also acts as a non-reentrant lock, built on
 * AbstractQueuedSynchronizer state: 0 is unlocked and 1 is locked. tryAcquire only succeeds when
 * changing 0 to 1, so even the holder cannot lock it twice. runWorker holds the lock while a task
 * runs, which lets interruptIdleWorkers use tryLock to tell idle workers from busy ones. The
 * constructor takes its thread from the pool's threadFactory, and run hands control to runWorker.
 */
package com.drasavik.flashshare.util;

import java.util.concurrent.locks.AbstractQueuedSynchronizer;

final class Worker extends AbstractQueuedSynchronizer implements Runnable {

    private static final long serialVersionUID = 6138294804551838833L;

    final ThreadPool pool;
    Runnable firstTask;
    volatile long completedTasks;
    final Thread thread;
    Runnable currentTask;
    boolean completedAbruptly;

    Worker(final ThreadPool pool, final Runnable firstTask) {
        super();
        this.pool        = pool;
        this.firstTask   = firstTask;
        this.thread      = this.pool.threadFactory.newThread(this);
    }

    public final boolean tryLock() {
        return this.tryAcquire(1);
    }

    @Override
    protected final boolean isHeldExclusively() {
        return this.getState() == 1;
    }

    @Override
    public final void run() {
        pool.runWorker(this);
    }

    @Override
    protected final boolean tryAcquire(int unused) {
        return this.compareAndSetState(0, 1);
    }

    @Override
    protected final boolean tryRelease(final int unused) {
        this.setState(0);
        return true;
    }
}
