/*
 * Click listener that swaps in a new SendingPage under the home page's tag and then commits the
 * pending fragment transaction.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class OpenSendingListener implements View.OnClickListener {

	final HomePage page;

	OpenSendingListener(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.activity.replaceFragment(SendingPage.newInstance(page.pageTag), page.pageTag);
		page.activity.commitPendingTransaction();
	}
}
