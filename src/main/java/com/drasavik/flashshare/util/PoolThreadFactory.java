/*
 * ThreadFactory that wraps each pooled task in an HttpWorkerThread named pool-worker-1,
 * pool-worker-2 and so on; the AtomicInteger keeps names distinct when threads call newThread at
 * the same time.
 */
package com.drasavik.flashshare.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the background pool's HttpWorkerThread workers.
 */
public final class PoolThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger(1);

    public Thread newThread(final Runnable runnable) {
        return new HttpWorkerThread(null, runnable, "pool-worker-" + count.getAndIncrement());
    }
}
