/*
 * A thread that installs itself as its own uncaught-exception handler and ignores every exception,
 * so the default handler never sees one; abort() only interrupts it.
 */
package com.ralnotor.network.download;

class HttpThread extends Thread implements Thread.UncaughtExceptionHandler {

	public HttpThread(String name, int priority) {
		this(name, priority, null);
	}

	public HttpThread(String name, int priority, Runnable r) {
		super(r);
		setName(name);
		setPriority(priority);
		setUncaughtExceptionHandler(this);
	}

	public HttpThread(ThreadGroup threadGroup, Runnable r, String name, long size) {
		super(threadGroup, r, name, size);
		setUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
	}

	public void abort() {
		interrupt();
	}

	@Override
	protected void finalize() throws Throwable {
		this.uncaughtException(this, null);
		super.finalize();
	}
}
