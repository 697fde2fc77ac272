package com.drasavik.flashshare.ipmsg;

/**
 * A known peer: its address and the last presence packet it sent.
 */
public final class IPMComEvent {
   private final IPMAddress address;
   private final IPMPack pack;

   public IPMComEvent(IPMAddress address, IPMPack pack) {
      this.address = address;
      this.pack = pack;
   }

   public final IPMAddress getIPMAddress() {
      return this.address;
   }

   public final IPMPack getPack() {
      return this.pack;
   }
}
