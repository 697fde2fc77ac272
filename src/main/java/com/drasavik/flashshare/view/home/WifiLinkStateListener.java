package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.hotspot.HotspotListener;

/**
 * Hotspot callback set from ApCreateTask. Unlike WifiLinkReceiveListener, success here does
 * not generate a QR code. Only the link state and errorMsg change.
 */
final class WifiLinkStateListener implements HotspotListener {
  final ApCreateTask owner;

  WifiLinkStateListener(ApCreateTask owner) {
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
