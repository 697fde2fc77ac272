/*
 * Hotspot callback for the receive page: each outcome reports to onApCreateResult, with true only
 * on success, and writes a status text to errorMsg; success also generates the QR code.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.hotspot.HotspotListener;

final class WifiLinkReceiveListener implements HotspotListener {
  final ReceivePage page;

  WifiLinkReceiveListener(ReceivePage page) {
    this.page = page;
  }

  @Override
  public final void onFailure() {
    ReceivePage.onApCreateResult(page, false);
    page.errorMsg = "WifiLink onError";
  }

  @Override
  public final void onSuccess() {
    ReceivePage.onApCreateResult(page, true);
    page.errorMsg = "WifiLink onReady";
    page.generateQrCode();
  }

  @Override
  public final void onDisconnected() {
    ReceivePage.onApCreateResult(page, false);
    page.errorMsg = "WifiLink onClosed";
  }
}
