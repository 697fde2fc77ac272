package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;

/**
 * Reports the createAp and createNamedAp outcome to apListener. Every result other than SUCCESS
 * counts as failure.
 */
final class ApCreateResultCallback implements ResultCallback {
  final HotspotController hotspot;

  ApCreateResultCallback(HotspotController controller) {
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
