package com.drasavik.flashshare.view.home;

import android.view.View;

/**
 * Opens the activity's share dialog from the home page.
 */
final class ShareButtonListener implements View.OnClickListener {

	final HomePage page;

	ShareButtonListener(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.activity.showShardDialog();
	}
}
