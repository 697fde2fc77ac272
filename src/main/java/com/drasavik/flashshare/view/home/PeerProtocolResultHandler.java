/*
 * Handles the app-list probe answer for ApSearchTask the same way ApProtocolResultHandler does for
 * ApConnectTask. The difference is that nothing happens once page.scanned is set: the timeout
 * stays posted, connectPending keeps its value and reportConnect is not called.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.share.AppListListener;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.log.Logger;

import java.util.List;

final class PeerProtocolResultHandler implements AppListListener {

	final IPMComEvent event;
	final ApSearchTask owner;

	PeerProtocolResultHandler(ApSearchTask owner, IPMComEvent event) {
		this.owner = owner;
		this.event = event;
	}

	@Override
	public final void onAppListResult(int result, List<AppInfo> list) {
		if (!owner.page.scanned) {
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
				// This is cleared so a later search tick may probe a peer again.
				owner.page.connectPending = false;
				owner.page.handler.sendEmptyMessage(1);
				owner.page.conStatus = "connect failed!";
			}

			owner.page.reportConnect();
		}
	}
}
