package com.drasavik.flashshare.view.home;

import android.os.Message;

/**
 * Same steps as ResetSendingFlagTask. It clears connected so the next tick posts a new timeout,
 * then sends message 3.
 */
final class ResetSendingFlagDelayedTask implements Runnable {

	final SendingPage page;

	ResetSendingFlagDelayedTask(SendingPage page) {
		super();
		this.page = page;
	}

	@Override
	public final void run() {
		page.connected = false;
		Message msg = page.handler.obtainMessage(3, "");
		msg.sendToTarget();
	}
}
