/*
 * Outcome callbacks; onDisconnected is called only on apListener, once the AP is stopped.
 */
package com.drasavik.flashshare.hotspot;

public interface HotspotListener {
  public void onSuccess();

  public void onFailure();

  public void onDisconnected();
}
