/*
 * Rejects an incoming file offer by asking FileShareHandler to start a cancel thread for the
 * sending host and the offer's packet number; nothing is queued and the page stays as it is.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.ipmsg.IPMEvent;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.view.ActionCallback;

final class DeclineOfferCallback implements ActionCallback {
    final IPMEvent event;
    final NetResPage page;

    DeclineOfferCallback(NetResPage page, IPMEvent event) {
        this.page = page;
        this.event = event;
    }

    @Override // com.drasavik.flashshare.view.ActionCallback
    public final void onAction() {
        FileShareHandler.getInstance().startCancelThread(this.event.getPack().getFromHost(), this.event.getPack().getNo());
    }
}
