/*
 * Reports the outcome of the single join that ApConnectTask starts, writing it straight into the
 * task's SendingPage: an errorMsg for each case and, on success, the joined hotspot name.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.hotspot.HotspotListener;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.wifi.WifiHelper;

/**
 * Same as WifiConnectStateListener without the scanned check. Every outcome sets tickCount to 2,
 * so ApConnectTask never tries a second join.
 */
final class ApConnectStateListener implements HotspotListener {

	final ApConnectTask owner;

	ApConnectStateListener(ApConnectTask owner) {
		this.owner = owner;
	}

	@Override
	public final void onFailure() {
		owner.page.tickCount = 2;
		owner.page.errorMsg = "WifiLink onError";
	}

	@Override
	public final void onSuccess() {
		owner.page.tickCount = 2;
		// ScanResultHandler leaves this name out of later scan lists.
		owner.page.connectedApName = owner.apName;
		// The broadcast address is read after the join, so IPMsg uses the address of the new
		// network.
		IPMsg.getInstance().setBroadcastAddress(WifiHelper.getBroadcastAddress());
		Logger.log((new StringBuilder()).append("\u8FDE\u63A5AP\u7684\u540D\u5B57: mConnectedAPName = ")
				.append(owner.page.connectedApName).toString());

		owner.page.errorMsg = "WifiLink onReady";
	}

	@Override
	public final void onDisconnected() {
		owner.page.tickCount = 2;
		owner.page.errorMsg = "WifiLink onClosed";
	}
}
