/*
 * An executor whose core and maximum sizes are both set to four by the constructor; it feeds tasks
 * from a caller-supplied BlockingQueue and passes refused submissions to a RejectionHandler,
 * AbortPolicy by default. execute starts a Worker with the task, queues the task, or rejects it.
 * Each Worker's thread loops in runWorker and pulls from getTask until that returns null;
 * processWorkerExit then removes the worker and may start a replacement. The ctl word packs run
 * state and worker count so both change in one compare-and-set, while mainLock guards the workers
 * list and the statistics. shutdown and shutdownNow advance the state and interrupt workers;
 * tryTerminate, which each exiting worker calls again, reaches the final state.
 */
package com.drasavik.flashshare.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class ThreadPool extends AbstractExecutorService {

    // The upper three bits hold the run state, the lower 29 bits the worker count.
    private final AtomicInteger ctl         = new AtomicInteger(-536870912);
    /**
     * Guards workers, largestPoolSize and completedTaskCount; termination is its condition,
     * signalled when the final state is set.
     */
    private final ReentrantLock mainLock    = new ReentrantLock();
    private final ArrayList<Worker> workers = new ArrayList();
    private final Condition termination     = this.mainLock.newCondition();
    private final BlockingQueue<Runnable> workQueue;
    private static final RuntimePermission MODIFY_THREAD_PERMISSION = new RuntimePermission("modifyThread");
    private volatile boolean allowCoreThreadTimeOut;
    private long completedTaskCount;
    private volatile RejectionHandler handler;
    private volatile int corePoolSize;
    private volatile long keepAliveTime;
    private int largestPoolSize;
    volatile int maximumPoolSize;
    volatile ThreadFactory threadFactory;

    /**
     * The count stays below 2^29, so comparing the whole ctl with a state value orders states.
     * Negative is the starting state, 0 is set by shutdown and 536870912 by shutdownNow, and
     * 1073741824 then 1610612736 are set by tryTerminate.
     */
    private static boolean runStateLessThanStop(final int c) {
        return c < 536870912;
    }

    private static boolean runStateAtLeast(final int c, final int s) {
        return c >= s;
    }

    public ThreadPool(final TimeUnit unit, final BlockingQueue<Runnable> workQueue, final ThreadFactory threadFactory) {
        super();
        this.workQueue = workQueue;
        this.threadFactory = threadFactory;
        this.handler = new AbortPolicy();
        this.corePoolSize = 4;
        this.maximumPoolSize = 4;
        this.keepAliveTime = unit.toNanos(0L);
    }

    /**
     * Returns false without starting anything when the count is at its limit or the pool has left
     * its starting state, except in state 0 with a null firstTask and a non-empty queue, which
     * lets a worker be added to drain queued tasks.
     */
    private boolean addWorker(final Runnable firstTask, final boolean core) {
        retry:
        while (true) {
            int c = this.ctl.get();
            final int rs = c & -536870912;
            if (rs >= 0 && (rs != 0 || firstTask != null || this.workQueue.isEmpty())) return false;

            while (true) {
                final int wc = c & 536870911;

                if (wc >= 536870911 || wc >= (core ? this.corePoolSize : this.maximumPoolSize)) return false;
                // The count is reserved before the Worker exists; if the state bits changed
                // meanwhile, the outer loop checks the state again, otherwise only the count is
                // retried.
                if (this.ctl.compareAndSet(c, c + 1)) break;
                c = this.ctl.get();
                if ((c & -536870912) != rs) continue retry;
            }

            final Worker w = new Worker(this, firstTask);
            final Thread t = w.thread;
            final ReentrantLock mainLock = this.mainLock;
            mainLock.lock();

            try {
                final int rs2 = this.ctl.get() & -536870912;
                // Checked again under the lock: a null thread from the factory, or a shutdown that
                // raced in, gives back the reserved count and lets tryTerminate proceed.
                if (t == null || rs2 >= 0 && (rs2 != 0 || firstTask != null)) {
                    decrementWorkerCount();
                    this.tryTerminate();
                    return false;
                }

                this.workers.add(w);
                final int s = this.workers.size();
                if (s > this.largestPoolSize) {
                    this.largestPoolSize = s;
                }
            } finally {
                mainLock.unlock();
            }

            // The thread is started outside the lock; if shutdownNow set its state meanwhile, the
            // new thread may have missed that interrupt, so it is interrupted here.
            t.start();

            if ((this.ctl.get() & -536870912) == 536870912 && !t.isInterrupted()) {
                t.interrupt();
            }
            return true;
        }
    }

    /**
     * After an abrupt exit getTask never decremented the count, so it is done here. Below state
     * 536870912, an abrupt exit is always followed by addWorker, and a normal one only when fewer
     * than the minimum remain, the minimum being corePoolSize, or 1 if it is 0 and tasks are
     * queued.
     */
    private void processWorkerExit(final Worker w, final boolean completedAbruptly) {
        if (completedAbruptly) this.decrementWorkerCount();

        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();

        try {
            this.completedTaskCount += w.completedTasks;
            this.workers.remove(w);
        } finally {
            mainLock.unlock();
        }

        this.tryTerminate();
        final int c = this.ctl.get();
        if (runStateLessThanStop(c)) {
            if (!completedAbruptly) {
                int min = this.allowCoreThreadTimeOut ? 0 : this.corePoolSize;
                if (min == 0 && !this.workQueue.isEmpty()) min = 1;

                if ((c & 536870911) >= min) return;
            }

            this.addWorker(null, false);
        }
    }

    private boolean compareAndDecrementWorkerCount(final int expect) {
        return this.ctl.compareAndSet(expect, expect - 1);
    }

    private void decrementWorkerCount() {
        while (!this.compareAndDecrementWorkerCount(this.ctl.get())) {
        }
    }

    /**
     * Moves only forward: if the state is already at or past the target nothing changes, so
     * shutdown after shutdownNow keeps the later state, and the count bits are preserved.
     */
    private void advanceRunState(final int targetState) {
        while (true) {
            final int c = this.ctl.get();
            if (runStateAtLeast(c, targetState) || this.ctl.compareAndSet(c, (c & 536870911) | targetState)) break;
        }
    }

    /**
     * Returns at once while the pool is in its starting state or already terminating, or in state
     * 0 with queued tasks. With workers left it interrupts one idle worker, whose exit calls
     * tryTerminate again, so the signal passes along until the count reaches 0. A failed
     * compare-and-set repeats the whole check.
     */
    private void tryTerminate() {
        while (true) {
            final int c = this.ctl.get();
            if (c < 0 || runStateAtLeast(c, 1073741824) || ((c & -536870912) == 0 && !this.workQueue.isEmpty())) return;
            if ((c & 536870911) != 0) break;

            final ReentrantLock mainLock = this.mainLock;
            mainLock.lock();

            try {
                if (!this.ctl.compareAndSet(c, 1073741824)) continue;
                this.ctl.set(1610612736);
                this.termination.signalAll();
            } finally {
                mainLock.unlock();
            }
            return;
        }

        this.interruptIdleWorkers(true);
    }

    private void checkShutdownAccess() {
        final SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(MODIFY_THREAD_PERMISSION);
            final ReentrantLock mainLock = this.mainLock;
            mainLock.lock();

            try {
                final Iterator<Worker> it = this.workers.iterator();

                while (it.hasNext()) {
                    final Worker w = it.next();
                    security.checkAccess(w.thread);
                }
            } finally {
                mainLock.unlock();
            }
        }
    }

    /**
     * tryLock succeeds only for a worker outside runWorker's task section, so busy workers are
     * skipped; with onlyOne true the loop examines only the first worker in the list.
     */
    private void interruptIdleWorkers(final boolean onlyOne) {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();

        try {
            final Iterator<Worker> it = this.workers.iterator();

            do {
                if (!it.hasNext()) return;
                final Worker w = it.next();
                final Thread t = w.thread;

                if (!t.isInterrupted() && w.tryLock()) {
                    try {
                        t.interrupt();
                    } catch (SecurityException ignored) {
                    } finally {
                        w.release(1);
                    }
                }
            } while (!onlyOne);
        } finally {
            mainLock.unlock();
        }
    }

    private void reject() {
        this.handler.rejectedExecution(this);
    }

    public final BlockingQueue<Runnable> getQueue() {
        return this.workQueue;
    }

    /**
     * Returns null to make the calling worker exit, and lowers the count first on every such path.
     * That happens at state 536870912 or above, in state 0 with an empty queue, when the count
     * exceeds maximumPoolSize, or after a timed poll came back empty.
     */
    private Runnable getTask() {
        boolean timedOut = false;
        while (true) {
            int c = this.ctl.get();
            final int rs = c & -536870912;
            if (rs >= 0 && (rs >= 536870912 || this.workQueue.isEmpty())) break;

            do {
                final int wc = c & 536870911;
                // While corePoolSize and maximumPoolSize both stay at 4 and core timeout is off,
                // wc cannot exceed corePoolSize, so workers block in take rather than polling.
                final boolean timed = this.allowCoreThreadTimeOut || wc > this.corePoolSize;
                if (wc <= this.maximumPoolSize && (!timedOut || !timed)) {
                    timedOut = false;
                    try {
                        Runnable r;
                        if (timed) {
                            r = this.workQueue.poll(this.keepAliveTime, TimeUnit.NANOSECONDS);
                        } else {
                            r = this.workQueue.take();
                        }

                        if (r != null) return r;

                        timedOut = true;
                        break;
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                // The compare-and-set keeps two workers from both exiting on the same count; if
                // ctl changed, the loop retries, and a change of state returns to the outer
                // checks.
                if (this.compareAndDecrementWorkerCount(c)) return null;
                c = this.ctl.get();
            } while ((c & -536870912) == rs);
        }

        this.decrementWorkerCount();
        return null;
    }

    /**
     * Holds the worker's lock around each task so interruptIdleWorkers leaves busy workers alone,
     * and counts completedTasks even for a task that throws. An exception escapes with
     * completedAbruptly still true, so processWorkerExit decrements the count and starts a
     * replacement.
     */
    final void runWorker(final Worker w) {
        Runnable task = w.firstTask;
        w.firstTask = null;
        boolean completedAbruptly = true;

        try {
            while (task != null || (task = this.getTask()) != null) {
                w.acquire(1);

                try {
                    w.currentTask = task;
                    // Restore the interrupt when the pool reached STOP while the flag was being cleared
                    if (runStateLessThanStop(this.ctl.get()) && Thread.interrupted()
                            && runStateAtLeast(this.ctl.get(), 536870912)) {
                        Thread.currentThread().interrupt();
                    }

                    try {
                        task.run();
                    } catch (RuntimeException ex) {
                        throw ex;
                    } catch (Error ex) {
                        throw ex;
                    } catch (Throwable ex) {
                        throw new Error(ex);
                    }
                } finally {
                    ++w.completedTasks;
                    w.release(1);
                }
                task = null;
            }

            completedAbruptly = false;
        } finally {
            w.completedAbruptly = false;
            this.processWorkerExit(w, completedAbruptly);
        }
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();

        try {
            while (!runStateAtLeast(this.ctl.get(), 1610612736)) {
                if (nanos <= 0L) return false;

                nanos = this.termination.awaitNanos(nanos);
            }
        } finally {
            mainLock.unlock();
        }
        return true;
    }

    public final int getPoolSize() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();

        try {
            return runStateAtLeast(this.ctl.get(), 1073741824) ? 0 : this.workers.size();
        } finally {
            mainLock.unlock();
        }
    }

    @Override
    public final void execute(final Runnable command) {
        if (command == null) throw new NullPointerException();

        int c = this.ctl.get();
        if ((c & 536870911) < this.corePoolSize) {
            if (this.addWorker(command, true)) return;
            c = this.ctl.get();
        }

        if (c < 0 && this.workQueue.offer(command)) {
            // The state is re-read because a shutdown may have raced the offer; a command still in
            // the queue is then pulled back and rejected. If no worker remains, one is started
            // without a task so the queued command still runs.
            final int recheck = this.ctl.get();
            if (recheck >= 0) {
                final boolean removed = this.workQueue.remove(command);
                this.tryTerminate();
                if (removed) {
                    this.reject();
                    return;
                }
            }
            if ((recheck & 536870911) == 0) {
                this.addWorker(null, false);
            }

        } else if (!this.addWorker(command, false))
            this.reject();
    }

    @Override
    protected final void finalize() {
        try {
            this.shutdown();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                throw new AssertionError(e);
            }

        }

    }

    @Override
    public final boolean isShutdown() {
        return (this.ctl.get() >= 0);
    }

    @Override
    public final boolean isTerminated() {
        return (runStateAtLeast(this.ctl.get(), 1610612736));
    }

    @Override
    public final void shutdown() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();

        try {
            this.checkShutdownAccess();
            this.advanceRunState(0);
            this.interruptIdleWorkers(false);
        } finally {
            mainLock.unlock();
        }

        this.tryTerminate();
    }

    @Override
    public final List<Runnable> shutdownNow() {
        final ReentrantLock mainLock = this.mainLock;
        mainLock.lock();

        ArrayList<Runnable> taskList;
        try {
            this.checkShutdownAccess();
            this.advanceRunState(536870912);

            mainLock.lock();
            try {
                for (final Worker w : this.workers) {
                    try {
                        w.thread.interrupt();
                    } catch (SecurityException ignored) {
                    }
                }
            } finally {
                mainLock.unlock();
            }

            final BlockingQueue<Runnable> q = this.workQueue;
            taskList = new ArrayList<>();
            q.drainTo(taskList);
            // drainTo can leave elements with some queue types, so the rest are removed one at a
            // time; a task is listed only if remove succeeds, so one a worker took meanwhile is
            // not returned.
            if (!q.isEmpty()) {
                final Runnable[] remaining = q.toArray(new Runnable[0]);
                for (int i = 0; i < remaining.length; ++i) {
                    final Runnable r = remaining[i];
                    if (q.remove(r)) taskList.add(r);
                }
            }
        } finally {
            mainLock.unlock();
        }

        this.tryTerminate();
        return taskList;
    }
}
