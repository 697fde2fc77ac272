package com.drasavik.flashshare.view.home;

import android.view.View;

final class SendPageConfirmListener implements View.OnClickListener {

	final SendingPage page;

	SendPageConfirmListener(SendingPage page) {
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
