/*
 * Reports the end of disableAp to apListener as onDisconnected, whatever result the operation
 * gives; stopHotspot supplies it.
 */
package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;

final class ApCloseCallback implements ResultCallback {
  final HotspotController hotspot;

  @Override
  public final void onResult(OperationResult operationResult, Object obj) {
    hotspot.apListener.onDisconnected();
  }

  ApCloseCallback(HotspotController controller) {
    hotspot = controller;
  }
}
