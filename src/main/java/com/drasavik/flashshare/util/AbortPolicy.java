/*
 * Rejection policy that always throws RejectedExecutionException, with a message giving the pool's
 * size against its maximum and the queue's size.
 */
package com.drasavik.flashshare.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;

public final class AbortPolicy implements RejectionHandler{

    @Override
    public final void rejectedExecution(ThreadPool executor) {
        final BlockingQueue<Runnable> q = executor.getQueue();
        final int current = q.size();
        final int left = q.remainingCapacity();
        String hint = "pool="+ executor.getPoolSize() + "/" + executor.maximumPoolSize + ", queue=" + current;
        // remainingCapacity returns Integer.MAX_VALUE for an unbounded queue, so capacity is
        // appended only for a bounded one: 3 queued and 7 free gives "queue=3/10".
        if(left != Integer.MAX_VALUE)  hint = hint + "/" + (current + left);
        throw new RejectedExecutionException(hint);
    }
}
