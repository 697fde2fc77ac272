/*
 * Timer callback for the receive page that arms the 30-second connect timeout, starts receiving
 * and starts a hotspot with a state listener. The page's timeoutPosted, connecting and apCreating
 * flags guard these steps, so they are not repeated on every tick.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.hotspot.HotspotController;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.util.Prefs;
import com.drasavik.flashshare.wifi.TimerCallback;

final class ApCreateTask implements TimerCallback {
  final ReceivePage page;

  ApCreateTask(ReceivePage page) {
    this.page = page;
  }

  @Override
  public final void onTick() {
    // The timeoutPosted flag posts the 30 s timeout once per wait instead of on every tick.
    if (!page.timeoutPosted) {
      page.timeoutPosted = true;
      page.handler.postDelayed(page.connectTimeout, 30000L);
    }

    if (!page.connecting) {
      FlashControl.getInstance().startReceiving(true);
      ReceivePage.markConnecting(page);
    }

    // While any sending user is already listed, the tick stops here and no hotspot is created.
    if (IPMsg.getInstance(Prefs.getUserName()).getSendFileUserList().size() > 0) {
      return;
    }

    if (!page.apCreating) {
      ReceivePage.markApCreating(page);
      HotspotController.getInstance().createHotspot(Prefs.getUserName());
      HotspotController.getInstance().setApListener(new WifiLinkStateListener(this));
    }
  }
}
