/*
 * Click listener that swaps in a new ReceivePage under the home page's tag and then commits the
 * pending fragment transaction.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class OpenReceivingListener implements View.OnClickListener {

	final HomePage page;

	OpenReceivingListener(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.activity.replaceFragment(ReceivePage.newInstance(page.pageTag), page.pageTag);
		page.activity.commitPendingTransaction();
	}
}
