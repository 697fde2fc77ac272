package com.drasavik.flashshare.view.home;

import android.view.View;

/**
 * Refreshes through the activity rather than through this page.
 */
final class RefreshListener implements View.OnClickListener {

	final HomePage page;

	RefreshListener(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.activity.showShardDialog();
	}
}
