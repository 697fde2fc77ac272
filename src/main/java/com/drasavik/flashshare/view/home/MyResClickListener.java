/*
 * Click listener that opens or closes the activity's menu drawer from the resource page.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class MyResClickListener implements View.OnClickListener {

	final MyResPage page;

	MyResClickListener(MyResPage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.activity.getMenuDrawer().toggleMenu();
	}
}
