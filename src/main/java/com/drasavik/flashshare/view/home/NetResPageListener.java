/*
 * Adapter that is registered as NetResPage's IPMsg listener and passes every event to
 * NetResPage.dispatchIpmEvent, which keeps only event 6 and hands it to the page's handler.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.ipmsg.IPMEvent;
import com.drasavik.flashshare.ipmsg.IPMListener;

final class NetResPageListener implements IPMListener {
    final NetResPage page;

    NetResPageListener(NetResPage page) {
        this.page = page;
    }

    @Override // com.drasavik.flashshare.ipmsg.IPMListener
    public final void onIPMEvent(IPMEvent evt) {
        NetResPage.dispatchIpmEvent(this.page, evt);
    }
}
