/*
 * Reacts to Wi-Fi point errors. An AP disconnect stops the hotspot and a client disconnect
 * releases the client connection, each only while the matching manager field is set; other errors
 * are ignored. connectWifiClient registers it with the client point.
 */
package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.NetworkErrorListener;
import com.drasavik.flashshare.wifi.WifiPoint;

final class ClientErrorForwarder implements NetworkErrorListener {
  final HotspotController hotspot;

  @Override
  public final void onNetworkError(WifiPoint.NetworkError networkerror) {
    if (networkerror == WifiPoint.NetworkError.WIFIAP_DISCONNECTED) {
      if (hotspot.apManager != null) {
        hotspot.stopHotspot();
      }
    } else if (networkerror == WifiPoint.NetworkError.WIFICLIENT_DISCONNECTED) {
      if (hotspot.clientManager != null) {
        hotspot.stopClient();
      }
    }
  }

  ClientErrorForwarder(HotspotController controller) {
    hotspot = controller;
  }
}
