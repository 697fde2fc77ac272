/*
 * Writes the result of one hotspot join into the search task's SendingPage. It sets errorMsg for
 * each outcome and, on success, also the joined name and IPMsg's broadcast address.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.hotspot.HotspotListener;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.wifi.WifiHelper;

/**
 * Outcome of joining one hotspot. Every callback sets tickCount to 2, so ApSearchTask starts no
 * further join. All callbacks are ignored once page.scanned is set.
 */
final class WifiConnectStateListener implements HotspotListener {

	final ApSearchTask owner;
	/**
	 * The name this join targeted. On success it is stored as connectedApName, which
	 * ScanResultHandler then leaves out of later scan lists.
	 */
	final String apName;

	WifiConnectStateListener(ApSearchTask owner, String apName) {
		this.owner = owner;
		this.apName = apName;
	}

	@Override
	public final void onFailure() {
		if (!owner.page.scanned) {
			owner.page.tickCount = 2;
			owner.page.errorMsg = "WifiLink onError";
		}
	}

	@Override
	public final void onSuccess() {
		if (!owner.page.scanned) {
			owner.page.tickCount = 2;
			owner.page.connectedApName = apName;
			// The broadcast address is read after the join, so IPMsg uses the address of the new
			// network.
			IPMsg.getInstance().setBroadcastAddress(WifiHelper.getBroadcastAddress());
			Logger.log((new StringBuilder()).append("\u8FDE\u63A5AP\u7684\u540D\u5B57: mConnectedAPName = ")
					.append(owner.page.connectedApName).toString());

			owner.page.errorMsg = "WifiLink onReady";
		}
	}

	@Override
	public final void onDisconnected() {
		if (!owner.page.scanned) {
			owner.page.tickCount = 2;
			owner.page.errorMsg = "WifiLink onClosed";
		}
	}
}
