package com.drasavik.flashshare.view.home;

import android.os.Message;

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
		Message msg = page.handler.obtainMessage(4, "");
		msg.sendToTarget();
	}
}
