package com.drasavik.flashshare.view.home;

/**
 * Clears timeoutPosted so the next search tick posts a new 30-second timeout, then sends message 3
 * to the page handler.
 */
final class ResetSendingFlagTask implements Runnable {

	final SendingPage page;

	ResetSendingFlagTask(SendingPage page) {
		super();
		this.page = page;
	}

	@Override
	public final void run() {
		page.timeoutPosted = false;
		page.handler.obtainMessage(3, "").sendToTarget();
	}
}
