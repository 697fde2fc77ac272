/*
 * Runs commands on one shared ThreadPool of four workers, created on first use with a TaskQueue
 * and PoolThreadFactory.
 */
package com.drasavik.flashshare.util;

import java.util.concurrent.TimeUnit;

public final class BackgroundTasks {

    private static ThreadPool pool;

    public static void execute(final Runnable command){
        if(pool == null) pool = new ThreadPool(TimeUnit.MILLISECONDS, new TaskQueue<Runnable>(), new PoolThreadFactory());
        pool.submit(command);
    }
}
