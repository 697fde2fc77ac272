package com.ralnotor.network.download;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The download pool. Changing its core size takes the runs still waiting off the queue and hands
 * them back, so that DownloadImpl restarts them in its own order.
 */
class ThreadExecutor {
	private final ThreadPoolExecutor pool;

	ThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory,
				handler == null ? new ThreadPoolExecutor.AbortPolicy() : handler);
	}

	List<Runnable> setCorePoolSize(int corePoolSize) {
		List<Runnable> waiting = new ArrayList<Runnable>();
		pool.getQueue().drainTo(waiting);
		// The core size may not pass the maximum, so a growing pool raises the maximum first.
		if (corePoolSize > pool.getMaximumPoolSize()) {
			pool.setMaximumPoolSize(corePoolSize);
		}
		pool.setCorePoolSize(corePoolSize);
		return waiting;
	}

	void setMaximumPoolSize(int maximumPoolSize) {
		pool.setMaximumPoolSize(maximumPoolSize);
	}

	int getCorePoolSize() {
		return pool.getCorePoolSize();
	}

	boolean remove(Runnable run) {
		return pool.remove(run);
	}

	boolean isShutdown() {
		return pool.isShutdown();
	}

	List<Runnable> shutdownNow() {
		return pool.shutdownNow();
	}

	BlockingQueue<Runnable> getQueue() {
		return pool.getQueue();
	}

	int getActiveCount() {
		return pool.getActiveCount();
	}

	void execute(Runnable run) {
		pool.execute(run);
	}
}
