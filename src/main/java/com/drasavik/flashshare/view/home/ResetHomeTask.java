package com.drasavik.flashshare.view.home;

/**
 * Clears the page's timerFired flag first, then sends message 4 to the page handler.
 */
final class ResetHomeTask implements Runnable {

	final HomePage page;

	ResetHomeTask(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void run() {
		HomePage.clearTimerFired(page);
		page.handler.obtainMessage(4, "").sendToTarget();
	}
}
