/*
 * Handles the same two errors as ClientErrorForwarder: an AP disconnect stops the hotspot and a
 * client disconnect releases the client, each only while that manager field is set. createHotspot
 * and createNamedHotspot register it with the AP point.
 */
package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.NetworkErrorListener;
import com.drasavik.flashshare.wifi.WifiPoint;

final class HotspotErrorForwarder implements NetworkErrorListener {
  final HotspotController hotspot;

  @Override
  public final void onNetworkError(WifiPoint.NetworkError error) {
    if (error == WifiPoint.NetworkError.WIFIAP_DISCONNECTED) {
      if (hotspot.apManager != null) {
        hotspot.stopHotspot();
      }
    } else if (error == WifiPoint.NetworkError.WIFICLIENT_DISCONNECTED) {
      if (hotspot.clientManager != null) {
        hotspot.stopClient();
      }
    }
  }

  HotspotErrorForwarder(HotspotController controller) {
    hotspot = controller;
  }
}
