/*
 * On each timer tick, checks whether MyResPage's peer is still a known user in IPMsg. It posts
 * what 2 with "Connected" when it is, and what 1 with "Disconnect" when there is no peer or the
 * peer is gone, to the page's handler.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.wifi.TimerCallback;

/**
 * 检测到收发方的连接是否正常
 * 
 */
final class PageConnectionChecker implements TimerCallback {
	
	final MyResPage page;

	PageConnectionChecker(MyResPage page) {
		this.page = page;
	}

	@Override
	public final void onTick() {
		if (page.comEvent != null && IPMsg.getInstance().isUserExist(page.comEvent)) {
			page.handler.obtainMessage(2, "Connected").sendToTarget();
		} else {
			page.handler.obtainMessage(1, "Disconnect").sendToTarget();
		}
	}
}
