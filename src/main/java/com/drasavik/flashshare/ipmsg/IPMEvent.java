package com.drasavik.flashshare.ipmsg;

import java.io.Serializable;

/**
 * A packet IPMsg hands to its listeners. ID 6 is a file offer.
 */
public final class IPMEvent implements Serializable {
   private final int id;
   private final IPMPack pack;

   public IPMEvent(int id, IPMPack pack) {
      this.id = id;
      this.pack = pack;
   }

   public final int getID() {
      return this.id;
   }

   public final IPMPack getPack() {
      return this.pack;
   }
}
