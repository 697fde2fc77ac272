/*
 * After a client release, starts the AP with the stored SSID unchanged, whatever the release
 * result. apListener gets the outcome via ApCreateResultCallback.
 */
package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;

final class NamedApCreateRetryCallback implements ResultCallback {
  final HotspotController controller;
  final String ssid;

  @Override
  public final void onResult(OperationResult operationResult, Object obj) {
    controller.createNamedAp(ssid);
  }

  NamedApCreateRetryCallback(HotspotController controller, String ssid) {
    this.controller = controller;
    this.ssid = ssid;
  }
}
