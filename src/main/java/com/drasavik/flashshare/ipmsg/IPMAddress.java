package com.drasavik.flashshare.ipmsg;

import java.net.InetAddress;

/**
 * A peer's IP messenger address. toString is the key of IPMsg's peer maps.
 */
public final class IPMAddress {
   private final int port;
   private final InetAddress address;

   public IPMAddress(int port, InetAddress address) {
      this.port = port;
      this.address = address;
   }

   public final int getPort() {
      return this.port;
   }

   public final InetAddress getInetAddress() {
      return this.address;
   }

   @Override
   public final String toString() {
      return this.address.getHostAddress() + ":" + this.port;
   }
}
