package com.drasavik.flashshare.ipmsg;

import java.io.Serializable;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One IP messenger packet: "version:packetNo:user:host:command:extra", then, for a file offer, a
 * NUL and each offered file followed by a BEL. A received pack also knows where it came from.
 */
public final class IPMPack implements Serializable {
   private static final Charset UTF8 = Charset.forName("UTF-8");

   private final String version;
   private final String no;
   private final String user;
   private final String host;
   private final long command;
   private final String extra;
   private final List<FileMsgInfo> files;
   private InetAddress fromHost;
   private int fromPort;

   public IPMPack(String version, String no, String user, String host, long command, String extra, List<FileMsgInfo> files) {
      this.version = version;
      this.no = no;
      this.user = user;
      this.host = host;
      this.command = command;
      this.extra = extra;
      this.files = files;
   }

   static IPMPack parse(byte[] data, int length, InetAddress fromHost, int fromPort) {
      String text = new String(data, 0, length, UTF8);
      int nul = text.indexOf('\0');
      String[] head = (nul == -1 ? text : text.substring(0, nul)).split(":", 6);
      if(head.length < 6) {
         return null;
      }

      List<FileMsgInfo> files = null;
      if(nul != -1) {
         files = new ArrayList<FileMsgInfo>();
         for (String part : text.substring(nul + 1).split("\u0007")) {
            FileMsgInfo info = FileMsgInfo.parse(part);
            if(info != null) {
               files.add(info);
            }
         }
      }

      IPMPack pack;
      try {
         pack = new IPMPack(head[0], head[1], head[2], head[3], Long.parseLong(head[4]), head[5], files);
      } catch (NumberFormatException e) {
         return null;
      }
      pack.fromHost = fromHost;
      pack.fromPort = fromPort;
      return pack;
   }

   public final byte[] getBytes() {
      StringBuilder sb = new StringBuilder();
      sb.append(this.version).append(':').append(this.no).append(':').append(this.user).append(':')
            .append(this.host).append(':').append(this.command).append(':').append(this.extra);
      if(this.files != null) {
         sb.append('\0');
         for (FileMsgInfo info : this.files) {
            sb.append(info.toString()).append('\u0007');
         }
      }
      return sb.toString().getBytes(UTF8);
   }

   public final String getNo() {
      return this.no;
   }

   public final String getUser() {
      return this.user;
   }

   public final long getCommand() {
      return this.command;
   }

   public final List<FileMsgInfo> getFileMsgInfo() {
      return this.files;
   }

   public final InetAddress getFromHost() {
      return this.fromHost;
   }

   public final int getFromPort() {
      return this.fromPort;
   }
}
