/*
 * Searches for a peer one timer tick at a time. Like ApConnectTask, it posts the timeout and
 * enters receiving mode once, refreshes hostMap and probes the first listed peer, with answers
 * going to PeerProtocolResultHandler. It also starts Wi-Fi scans, whose names ScanResultHandler
 * stores in page.hostList, and it picks the hotspot to join from that list.
 */
package com.drasavik.flashshare.view.home;

import android.text.TextUtils;

import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.hotspot.HotspotController;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.wifi.TimerCallback;
import com.drasavik.flashshare.wifi.WifiClientPoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class ApSearchTask implements TimerCallback {
	final SendingPage page;

	ApSearchTask(SendingPage page) {
		super();
		this.page = page;
	}

	@Override
	public final void onTick() {
		// The timeout is posted only while timeoutPosted is false, so repeated ticks don't stack
		// 30-second timeouts.
		if (!page.timeoutPosted) {
			page.timeoutPosted = true;
			page.handler.postDelayed(page.connectTimeout, 30000L);
		}

		if (!page.connecting) {
			FlashControl.getInstance().startReceiving(false);
			SendingPage.markConnecting(page);
		}

		// IPMsg is fetched lazily, because its user list is read just below.
		if (page.ipMsg == null) {
			page.ipMsg = IPMsg.getInstance();
		}
		HashMap map = page.ipMsg.getUserlist();
		if (map != null) {
			page.hostMap = map;
		}

		// apConnecting blocks a second scan while one is outstanding, and ScanResultHandler clears
		// it. No scan starts once tickCount has left 0, that is, once a join has been attempted.
		if (!page.apConnecting && page.tickCount == 0) {
			page.apConnecting = true;
			WifiClientPoint.scanAps(new ScanResultHandler(this));
		}

		Logger.log((new StringBuilder()).append("\u5F53\u524D\u7528\u6237\u4E2A\u6570:").append(page.hostMap.size())
				.toString());

		findPeer: {
			if (page.hostMap.size() > 0) {
				Iterator it = page.hostMap.entrySet().iterator();
				IPMComEvent ipm;
				// Null events are skipped. While connectPending is set every entry is skipped, so
				// control falls through to the join step.
				do {
					if (!it.hasNext()) {
						break findPeer;
					}
					ipm = (IPMComEvent) ((Map.Entry) it.next()).getValue();
				} while (ipm == null || page.connectPending);

				page.connectPending = true;

				// 检测对方设备是否是FlashShare.
				FileShareHandler.getInstance().startListThread(ipm.getIPMAddress().getInetAddress());
				FileShareHandler.getInstance().setAppListCallback(new PeerProtocolResultHandler(this, ipm));
				return;
			}
		}

		Logger.log((new StringBuilder()).append("\u5F53\u524D\u70ED\u70B9\u4E2A\u6570:").append(page.hostList.size())
				.toString());
		// tickCount 0 means no join was attempted yet. It becomes 1 here and the listener sets 2
		// on any outcome, and nothing here sets it back to 0.
		if (page.hostList.size() > 0 && page.tickCount == 0) {
			// Joins the first non-empty name. For hostList ["", "B", "C"], the empty entry is
			// skipped, B is joined and the loop stops.
			for (int i = 0; i < page.hostList.size(); i++) {
				String apName = page.hostList.get(i);
				Logger.log((new StringBuilder()).append("ap name = ").append(apName).toString());
				if (TextUtils.isEmpty(apName)) {
					continue;
				}

				// The listener carries the name so that a success can record it as
				// connectedApName.
				HotspotController.getInstance().setClientListener(new WifiConnectStateListener(this, apName));
				HotspotController.getInstance().connectWifiClient(apName);

				page.tickCount = 1;
				break;
			}
		}
	}
}
