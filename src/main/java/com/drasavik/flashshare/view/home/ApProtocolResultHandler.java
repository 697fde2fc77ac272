/*
 * Handles the answer to the app-list probe started by ApConnectTask. It first cancels the pending
 * connect timeout. On result 0 it sends handler message 2 with the peer event, records the peer's
 * user and status, and stops sending. Any other result sends message 1 and reopens probing.
 * reportConnect runs in both cases.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.share.AppListListener;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.log.Logger;

import java.util.List;

final class ApProtocolResultHandler implements AppListListener {

	final IPMComEvent event;
	final ApConnectTask owner;

	ApProtocolResultHandler(ApConnectTask owner, IPMComEvent event) {
		this.owner = owner;
		this.event = event;
	}

	@Override
	public final void onAppListResult(int result, List<AppInfo> list) {
		if (owner.page.connectTimeout != null) {
			owner.page.handler.removeCallbacks(owner.page.connectTimeout);
		}

		if (result == 0) {
			owner.page.handler.obtainMessage(2, event).sendToTarget();
			owner.page.conHsType = event.getPack().getUser();
			owner.page.conStatus = "connected";

			Logger.log((new StringBuilder()).append("FetchAppProtocol user = ").append(owner.page.conHsType).toString());
			owner.page.stopSending();
		} else {
			// This is cleared so a later ApConnectTask tick may probe a peer again.
			owner.page.connectPending = false;
			owner.page.handler.sendEmptyMessage(1);
			owner.page.conStatus = "connect failed!";
		}

		owner.page.reportConnect();
	}
}
