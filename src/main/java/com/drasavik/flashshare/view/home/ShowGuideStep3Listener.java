/*
 * Click handler on the home page that swaps two overlay views, hiding one with GONE so it no
 * longer takes layout space.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

/**
 * Moves the guide from step 2 to step 3.
 */
final class ShowGuideStep3Listener implements View.OnClickListener {

	final HomePage page;

	ShowGuideStep3Listener(HomePage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		page.guideStep2Mask.setVisibility(View.GONE);
		page.guideStep3Mask.setVisibility(View.VISIBLE);
	}
}
