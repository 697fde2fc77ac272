/*
 * Click listener that opens or closes the activity's menu drawer from the home page.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class ShowMenuListener implements View.OnClickListener {

	final HomePage page;

	ShowMenuListener(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.activity.getMenuDrawer().toggleMenu();
	}
}
