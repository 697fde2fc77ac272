/*
 * Click handler that halts peer search before QR scanning: it marks the page, stops receiving and
 * sending, stops the ripple animation and opens the capture activity.
 */
package com.drasavik.flashshare.view.home;

import android.content.Intent;
import android.view.View;

import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.view.MipcaActivityCapture;

final class ScanQrListener implements View.OnClickListener {

	final SendingPage page;

	ScanQrListener(SendingPage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onClick(View view) {
		SendingPage.markScanned(page);
		FlashControl.getInstance().stopReceiving();
		page.stopSending();

		page.ripple.stopRippleAnimation();

		Intent intent = new Intent(page.getActivity(), MipcaActivityCapture.class);
		// Request code 1 identifies this capture result when it comes back to the page.
		page.startActivityForResult(intent, 1);
	}
}
