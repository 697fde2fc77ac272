/*
 * Click listener that advances the home page's guide one step, hiding the first mask and showing
 * the second.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class ShowGuideStep2Listener implements View.OnClickListener {

	final HomePage page;

	ShowGuideStep2Listener(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.guideMask.setVisibility(View.GONE);
		page.guideStep2Mask.setVisibility(View.VISIBLE);
	}
}
