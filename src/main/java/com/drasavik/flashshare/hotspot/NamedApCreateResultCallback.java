package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;

/**
 * Reports the createNamedAp outcome to apListener. Every result other than SUCCESS counts as
 * failure.
 */
final class NamedApCreateResultCallback implements ResultCallback {
  final HotspotController hotspot;

  NamedApCreateResultCallback(HotspotController controller) {
    hotspot = controller;
  }

  @Override
  public final void onResult(OperationResult operationResult, Object obj) {
    if (operationResult == OperationResult.SUCCESS) {
      hotspot.apListener.onSuccess();
    } else {
      hotspot.apListener.onFailure();
    }
  }
}
