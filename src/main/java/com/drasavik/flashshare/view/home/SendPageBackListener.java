/*
 * Back button of the sending page: stops the current send, then swaps in a home page for the same
 * remote address and commits it.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class SendPageBackListener implements View.OnClickListener {

	final SendingPage page;

	SendPageBackListener(SendingPage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.stopSending();
		page.activity.replaceFragment(HomePage.newInstance(page.remoteAddr), page.remoteAddr);
		page.activity.commitPendingTransaction();
	}
}
