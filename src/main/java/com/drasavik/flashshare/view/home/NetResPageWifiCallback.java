/*
 * Timer callback that asks IPMsg on each tick whether the page's peer still has shared resources.
 * It posts message 2 if so, and message 1 when it doesn't or no peer is set;
 * NetResPage.handleMessage turns these into status text.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.wifi.TimerCallback;

final class NetResPageWifiCallback implements TimerCallback {
    final NetResPage page;

    NetResPageWifiCallback(NetResPage page) {
        this.page = page;
    }

    @Override // com.drasavik.flashshare.wifi.TimerCallback
    public final void onTick() {
        if (this.page.comEvent != null && IPMsg.getInstance().isSendResExist(this.page.comEvent)) {
            this.page.handler.obtainMessage(2, "Connected").sendToTarget();
        } else {
            this.page.handler.obtainMessage(1, "Disconnect").sendToTarget();
        }
    }
}
