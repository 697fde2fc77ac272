/*
 * Transfer callback for a found peer: it cancels the pending connect timeout if one exists, then
 * sends message 1 with the peer's address to the page's handler.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.share.TransferListener;
import com.drasavik.flashshare.ipmsg.IPMAddress;

final class PeerFoundListener implements TransferListener {
  final ReceivePage page;

  PeerFoundListener(ReceivePage page) {
    this.page = page;
  }

  @Override
  public final void onPeerFound(IPMAddress ipmAddr) {
    if (page.connectTimeout != null) {
      page.handler.removeCallbacks(page.connectTimeout);
    }
    page.handler.obtainMessage(1, ipmAddr).sendToTarget();
  }
}
