/*
 * Click listener that hides the home page's third guide-step mask.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class HideHintListener implements View.OnClickListener {

	final HomePage page;

	HideHintListener(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.guideStep3Mask.setVisibility(View.GONE);
	}
}
