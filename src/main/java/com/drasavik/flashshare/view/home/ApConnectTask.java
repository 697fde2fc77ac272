/*
 * Drives a connection to one known hotspot name, one step per timer tick. Each tick posts the
 * 30-second timeout and enters receiving mode at most once, and refreshes page.hostMap from IPMsg.
 * When a peer is listed and no probe is pending, it starts an app-list probe whose answer goes to
 * ApProtocolResultHandler. Otherwise it falls back to joining apName through HotspotController,
 * and ApConnectStateListener records the outcome.
 */
package com.drasavik.flashshare.view.home;

import android.text.TextUtils;

import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.hotspot.HotspotController;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.wifi.TimerCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class ApConnectTask implements TimerCallback {

	final SendingPage page;
	final String apName;

	ApConnectTask(SendingPage page, String apName) {
		super();
		this.page = page;
		this.apName = apName;
	}

	@Override
	public final void onTick() {
		if (!page.timeoutPosted) {
			page.timeoutPosted = true;
			// ResetSendingFlagTask clears timeoutPosted, which lets a later tick post a fresh
			// timeout.
			page.handler.postDelayed(page.connectTimeout, 30000L);
		}

		if (!page.connecting) {
			FlashControl.getInstance().startReceiving(false);
			SendingPage.markConnecting(page);
		}

		// A null user list keeps the previous hostMap.
		HashMap map = page.ipMsg.getUserlist();
		if (map != null) {
			page.hostMap = map;
		}

		Logger.log((new StringBuilder()).append("\u5F53\u524D\u7528\u6237\u4E2A\u6570:").append(page.hostMap.size())
				.toString());

		findPeer: {
			if (page.hostMap.size() > 0) {
				Iterator it = page.hostMap.entrySet().iterator();
				IPMComEvent ipm;
				// Null events are skipped. While connectPending is true every entry is skipped, so
				// the iterator runs out and the tick goes on to the join step.
				do {
					if (!it.hasNext()) {
						break findPeer;
					}
					ipm = (IPMComEvent) ((Map.Entry) it.next()).getValue();
				} while (ipm == null || page.connectPending);

				// This is set before the probe starts, so later ticks probe no second peer until
				// ApProtocolResultHandler clears it on failure.
				page.connectPending = true;

				// 检测对方设备是否是FlashShare.
				FileShareHandler.getInstance().startListThread(ipm.getIPMAddress().getInetAddress());
				FileShareHandler.getInstance().setAppListCallback(new ApProtocolResultHandler(this, ipm));
				return;
			}
		}

		Logger.log((new StringBuilder()).append("\u5F53\u524D\u70ED\u70B9\u4E2A\u6570:").append(page.hostList.size())
				.toString());
		// Makes one join attempt: tickCount goes from 0 to 1 here, and ApConnectStateListener
		// sets it to 2 on any outcome.
		if (page.tickCount == 0) {
			Logger.log((new StringBuilder()).append("ap name = ").append(apName).toString());

			// With an empty apName no join starts and tickCount stays 0, so every tick checks
			// again.
			if (!TextUtils.isEmpty(apName)) {
				// The listener is registered before the join starts, so this join's outcome
				// reaches ApConnectStateListener.
				HotspotController.getInstance().setClientListener(new ApConnectStateListener(this));
				HotspotController.getInstance().connectWifiClient(apName);
				page.tickCount = 1;
			}
		}
	}
}
