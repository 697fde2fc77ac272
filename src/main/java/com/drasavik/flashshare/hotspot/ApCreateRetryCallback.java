/*
 * After a client release, starts the AP with an SSID generated from the stored hostname, whatever
 * the release result. The outcome reaches apListener through ApCreateResultCallback.
 */
package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;

final class ApCreateRetryCallback implements ResultCallback {
  final HotspotController controller;
  final String ssid;

  @Override
  public final void onResult(OperationResult operationResult, Object obj) {
    controller.createAp(ssid);
  }

  ApCreateRetryCallback(HotspotController controller, String ssid) {
    this.controller = controller;
    this.ssid = ssid;
  }
}
