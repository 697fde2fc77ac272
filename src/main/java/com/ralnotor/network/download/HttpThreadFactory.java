package com.ralnotor.network.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the download pool's HttpThread workers with the given priority.
 */
class HttpThreadFactory implements ThreadFactory {
	private final AtomicInteger count = new AtomicInteger(1);
	private final int priority;

	HttpThreadFactory(int priority) {
		this.priority = priority;
	}

	@Override
	public Thread newThread(Runnable r) {
		return new HttpThread("download-" + count.getAndIncrement(), priority, r);
	}
}
