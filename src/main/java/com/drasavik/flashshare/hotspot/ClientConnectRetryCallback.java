package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;

/**
 * Connects to the new SSID once the old connection is released, whatever the release result. The
 * outcome reaches clientListener through ClientConnectCallback.
 */
final class ClientConnectRetryCallback implements ResultCallback {
  final HotspotController controller;
  final String ssid;

  @Override
  public final void onResult(OperationResult operationResult, Object obj) {
    controller.connectClient(ssid);
  }

  ClientConnectRetryCallback(HotspotController controller, String ssid) {
    this.controller = controller;
    this.ssid = ssid;
  }
}
