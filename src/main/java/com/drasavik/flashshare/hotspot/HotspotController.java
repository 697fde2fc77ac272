/*
 * Drives one access point and one Wi-Fi client connection and reports each outcome to a listener.
 * The create and connect calls fetch a fresh point from WifiController. They finish at once when
 * the AP is already on or the client already uses the requested SSID; otherwise they release any
 * existing client connection first, and a retry callback repeats the create or connect. Results
 * return through ApCreateResultCallback, ClientConnectCallback and ApCloseCallback, and link
 * errors arrive through the two forwarders. Both listeners must be set before their operations
 * run, because they are called without null checks.
 */
package com.drasavik.flashshare.hotspot;

import com.drasavik.flashshare.wifi.SsidGenerator;
import com.drasavik.flashshare.wifi.WifiApPoint;
import com.drasavik.flashshare.wifi.WifiClientPoint;
import com.drasavik.flashshare.wifi.WifiController;

public final class HotspotController {
  /**
   * Null until createHotspot or createNamedHotspot and again after stopHotspot; the error
   * forwarders skip stopHotspot while it is null.
   */
  WifiApPoint apManager = null;
  WifiClientPoint clientManager = null;

  HotspotListener apListener;
  HotspotListener clientListener;

  private static HotspotController instance = null;

  /**
   * Needs apManager set: callers are createHotspot, or ApCreateRetryCallback after a client
   * release.
   */
  final void createAp(String hostname) {
    // start AP
    apManager.startAp(SsidGenerator.generateSsid(hostname), new ApCreateResultCallback(this));
  }

  /**
   * Uses ssid exactly as given. The result also goes to apListener.
   */
  final void createNamedAp(String ssid) {
    // start AP
    apManager.startAp(ssid, new ApCreateResultCallback(this));
  }

  final void connectClient(String ssid) {
    clientManager.connect(ssid, new ClientConnectCallback(this));
  }

  public static HotspotController getInstance() {
    if (instance == null) {
      instance = new HotspotController();
    }
    return instance;
  }

  public final void setApListener(HotspotListener listener) {
    apListener = listener;
  }

  public final void createHotspot(String hostname) {
    apManager = WifiController.useApPoint(new HotspotErrorForwarder(this));
    // An AP that is already running reports success without checking which SSID it uses.
    if (apManager.isApEnabled()) {
      apListener.onSuccess();
    } else if (clientManager != null && clientManager.isConnected()) {
      // disconnect first then create AP
      clientManager.releaseConnection(new ApCreateRetryCallback(this, hostname));
    } else {
      createAp(hostname);
    }
  }

  public final void stopHotspot() {
    if (apManager != null) {
      apManager.disableAp(new ApCloseCallback(this));
      // Cleared at once, before ApCloseCallback reports onDisconnected, so a repeated stop does
      // nothing.
      apManager = null;
    }
  }

  public final void setClientListener(HotspotListener listener) {
    clientListener = listener;
  }

  public final void createNamedHotspot(String ssid) {
    apManager = WifiController.useApPoint(new HotspotErrorForwarder(this));
    if (apManager.isApEnabled()) {
      apListener.onSuccess();
    } else if (clientManager != null && clientManager.isConnected()) {
      // disconnect first then create AP
      clientManager.releaseConnection(new NamedApCreateRetryCallback(this, ssid));
    } else {
      createNamedAp(ssid);
    }
  }

  public final void stopClient() {
    if (clientManager != null) {
      clientManager.releaseConnection(new ClientDisconnectCallback(this));
    }
  }

  public final void connectWifiClient(String ssid) {
    clientManager = WifiController.useClientPoint(new ClientErrorForwarder(this));
    if (clientManager.isConnected()) {
      if (clientManager.isCurrentSsid(ssid)) {
        // already connected, go to next step
        clientListener.onSuccess();
      } else {
        // disconnect first then connect to new
        clientManager.releaseConnection(new ClientConnectRetryCallback(this, ssid));
      }
    } else {
      connectClient(ssid);
    }
  }
}
