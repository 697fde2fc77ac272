/*
 * Ends a client release by telling the controller's clientListener it is disconnected; neither the
 * result nor the payload is read.
 */
package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;

/**
 * Reports onDisconnected whatever the release result was.
 */
final class ClientDisconnectCallback implements ResultCallback {
  final HotspotController hotspot;

  @Override
  public final void onResult(OperationResult operationResult, Object obj) {
    hotspot.clientListener.onDisconnected();
  }

  ClientDisconnectCallback(HotspotController controller) {
    hotspot = controller;
  }
}
