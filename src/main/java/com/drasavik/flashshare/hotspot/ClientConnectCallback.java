/*
 * Reports each outcome of connectClient to clientListener: SUCCESS calls onSuccess, and every
 * other result calls onFailure.
 */
package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;

final class ClientConnectCallback implements ResultCallback {
  final HotspotController hotspot;

  ClientConnectCallback(HotspotController controller) {
    hotspot = controller;
  }

  @Override
  public final void onResult(OperationResult operationResult, Object obj) {
    if (operationResult == OperationResult.SUCCESS) {
      hotspot.clientListener.onSuccess();
    } else {
      hotspot.clientListener.onFailure();
    }
  }
}
