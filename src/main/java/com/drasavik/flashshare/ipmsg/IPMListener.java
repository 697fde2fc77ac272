/*
 * Receives IPMsg events on its socket reader thread; IPMsg calls onIPMEvent without holding its
 * listener lock.
 */
package com.drasavik.flashshare.ipmsg;

import java.util.EventListener;

public interface IPMListener extends EventListener {
   public void onIPMEvent(IPMEvent evt);
}
