package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.hotspot.HotspotListener;

/**
 * Hotspot callback set from WifiReadyListener. Unlike WifiLinkReceiveListener, success here does
 * not generate a QR code. Only the link state and errorMsg change.
 */
final class WifiLinkStateListener implements HotspotListener {
  final WifiReadyListener owner;

  WifiLinkStateListener(WifiReadyListener owner) {
    this.owner = owner;
  }

  @Override
  public final void onFailure() {
    ReceivePage.onApCreateResult(owner.page, false);
    owner.page.errorMsg = "WifiLink onError";
  }

  @Override
  public final void onSuccess() {
    ReceivePage.onApCreateResult(owner.page, true);
    owner.page.errorMsg = "WifiLink onReady";
  }

  @Override
  public final void onDisconnected() {
    ReceivePage.onApCreateResult(owner.page, false);
    owner.page.errorMsg = "WifiLink onClosed";
  }
}
