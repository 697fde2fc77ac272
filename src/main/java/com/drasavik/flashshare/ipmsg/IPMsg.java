/*
 * Runs a UDP presence and file-offer protocol over one socket that both sends and receives. entry
 * opens the socket, which starts a daemon reader thread, and then broadcasts BR_ENTRY. The reader
 * parses each datagram into an IPMPack, and handle sorts the sender into one of two peer maps
 * keyed by "host:port", answers entries with ANSENTRY and passes file offers to the listeners.
 * sendFile and the broadcasts go out through send, which opens the socket if needed; exit
 * broadcasts BR_EXIT, closes the socket so the reader ends, and clears both maps.
 */
package com.drasavik.flashshare.ipmsg;

import com.drasavik.flashshare.log.Logger;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide IP messenger. Peers announce themselves by UDP broadcast; each one is kept in
 * the user list when it receives files and in the send-file user list when it sends them. A file
 * offer reaches the listeners as IPMEvent 6.
 */
public final class IPMsg {
   // The UDP port has the file server's TCP port number, as in IP Messenger, so a pack's
   // getFromPort leads to the file server.
   private static final int PORT = 9999;
   /**
    * The low byte is the mode and higher bits are option flags ORed in; for example, SENDMSG |
    * FILEATTACH_OPT is 0x200020, and handle recovers mode 0x20 with & 0xff.
    */
   private static final long BR_ENTRY = 0x01L;
   private static final long BR_EXIT = 0x02L;
   private static final long ANSENTRY = 0x03L;
   private static final long BR_STATUS = 0x04L;
   private static final long SENDMSG = 0x20L;
   private static final long RECVFILE_OPT = 0x100L;
   private static final long FILEATTACH_OPT = 0x200000L;

   private static IPMsg instance = null;

   private final String user;
   private String group = "";
   private String host = "";
   private InetAddress broadcastAddress = null;
   private DatagramSocket socket = null;
   private boolean entered = false;
   /**
    * Sent as RECVFILE_OPT in every presence pack, and it decides which of the peer's two maps this
    * phone lands in.
    */
   private boolean recvFileStatus = false;
   /**
    * Seeded from the clock and incremented before each use, so packet numbers and serials keep
    * rising within a run.
    */
   private long packetNo = System.currentTimeMillis();
   /**
    * The monitor of userList guards both peer maps, sendFileUserList included.
    */
   private final HashMap<String, IPMComEvent> userList = new HashMap<String, IPMComEvent>();
   private final HashMap<String, IPMComEvent> sendFileUserList = new HashMap<String, IPMComEvent>();
   private final List<IPMListener> listeners = new ArrayList<IPMListener>();

   private IPMsg(String user) {
      this.user = user;
   }

   /**
    * Only the first call's name is kept; later names are ignored. If getInstance() runs first, the
    * user stays null for the whole process.
    */
   public static synchronized IPMsg getInstance(String name) {
      if(instance == null) {
         instance = new IPMsg(name);
      }
      return instance;
   }

   public static IPMsg getInstance() {
      return getInstance(null);
   }

   public final void setGroup(String group) {
      this.group = group;
   }

   public final void setHost(String host) {
      this.host = host;
   }

   public final void setBroadcastAddress(InetAddress address) {
      this.broadcastAddress = address;
   }

   public final int getIPMsgPort() {
      return PORT;
   }

   public final String getUser() {
      return this.user;
   }

   public final String getHost() {
      return this.host;
   }

   // A serial is the offer's packet number and its file id. It ends in 0, so the peer's fetch
   // request "...:<file id>:0:" holds the "0:0:" the file server reads up to.
   public final synchronized String getSerial() {
      // For example, if packetNo is 41 it becomes 42 and the serial is "420".
      return String.valueOf(++this.packetNo) + "0";
   }

   public final synchronized void entry() throws IOException {
      open();
      // entered gates the status broadcasts in setRecvFileStatus and the ANSENTRY replies in
      // handle.
      this.entered = true;
      broadcast(BR_ENTRY);
   }

   public final synchronized void setRecvFileStatus(boolean status) {
      this.recvFileStatus = status;
      // Before entry, the status is only stored and goes out in the next presence pack.
      if(this.entered) {
         broadcast(BR_STATUS);
      }
   }

   /**
    * Announces leaving, forgets the peers and closes the socket.
    */
   public final synchronized void exit() {
      // BR_EXIT goes out before the socket is closed; after the close, send would call open and
      // bind a new socket.
      if(this.entered) {
         this.entered = false;
         broadcast(BR_EXIT);
      }
      if(this.socket != null) {
         // Closing the socket makes the reader's blocked receive throw, and the reader thread then
         // returns.
         this.socket.close();
         this.socket = null;
      }
      synchronized (this.userList) {
         this.userList.clear();
         this.sendFileUserList.clear();
      }
   }

   public final HashMap getUserlist() {
      synchronized (this.userList) {
         // Returns a copy, so callers can iterate it while the reader thread keeps updating the
         // map.
         return new HashMap<String, IPMComEvent>(this.userList);
      }
   }

   public final Map getSendFileUserList() {
      synchronized (this.userList) {
         return new HashMap<String, IPMComEvent>(this.sendFileUserList);
      }
   }

   public final boolean isUserExist(IPMComEvent event) {
      synchronized (this.userList) {
         // Matches on the "host:port" key, so the same host on another port counts as a different
         // peer.
         return this.userList.containsKey(event.getIPMAddress().toString());
      }
   }

   public final boolean isSendResExist(IPMComEvent event) {
      synchronized (this.userList) {
         return this.sendFileUserList.containsKey(event.getIPMAddress().toString());
      }
   }

   public final void addIPMListener(IPMListener listener) {
      synchronized (this.listeners) {
         this.listeners.add(listener);
      }
   }

   public final void removeIPMListener(IPMListener listener) {
      synchronized (this.listeners) {
         this.listeners.remove(listener);
      }
   }

   /**
    * Offers the file or folder to the peer under the serial, which is both the packet number and
    * the file id. Returns the bytes sent, or -1 when the offer could not be sent.
    */
   public final synchronized long sendFile(IPMAddress to, File file, String serial) {
      List<FileMsgInfo> files = new ArrayList<FileMsgInfo>();
      // Folders report size 0, and sizes are hex, so a 4096-byte file is sent as "1000".
      String size = Long.toHexString(file.isDirectory() ? 0L : file.length());
      files.add(new FileMsgInfo(serial, file.getName(), size, file.isDirectory() ? "2" : "1", file.getParent()));
      // The serial doubles as the packet number, and the extra field is left empty, so no group is
      // sent with an offer.
      IPMPack pack = new IPMPack("1", serial, this.user, this.host, SENDMSG | FILEATTACH_OPT, "", files);
      try {
         return send(pack, to.getInetAddress(), to.getPort());
      } catch (IOException e) {
         Logger.log("IPMsg sendFile " + e);
         // An IO failure is logged and reported as -1 instead of being thrown.
         return -1L;
      }
   }

   private IPMPack presence(long command) {
      long status = this.recvFileStatus ? RECVFILE_OPT : 0L;
      // Presence packs carry the group in the extra field and have no file list, so getBytes adds
      // no NUL section.
      return new IPMPack("1", String.valueOf(++this.packetNo), this.user, this.host, command | status, this.group, null);
   }

   private void broadcast(long command) {
      // Without setBroadcastAddress, entry and exit still change entered but nothing is sent.
      if(this.broadcastAddress == null) {
         Logger.log("IPMsg no broadcast address");
         return;
      }
      try {
         send(presence(command), this.broadcastAddress, PORT);
      } catch (IOException e) {
         Logger.log("IPMsg broadcast " + e);
      }
   }

   private long send(IPMPack pack, InetAddress address, int port) throws IOException {
      byte[] data = pack.getBytes();
      open().send(new DatagramPacket(data, data.length, address, port));
      // The result is the payload length in bytes, which is what sendFile returns.
      return data.length;
   }

   /**
    * Opens the socket on the IP messenger port, with a thread that reads it until it is closed.
    */
   private DatagramSocket open() throws IOException {
      if(this.socket == null) {
         // Binds the fixed port; if that port is already in use, the IOException reaches entry or
         // the sender.
         final DatagramSocket s = new DatagramSocket(PORT);
         s.setBroadcast(true);
         this.socket = s;
         // The reader captures s rather than the field, so it keeps reading its own socket even
         // after exit sets the field to null.
         Thread reader = new Thread("IPMsg") {
            @Override
            public void run() {
               receive(s);
            }
         };
         // Daemon, so a reader still blocked in receive does not keep the process alive.
         reader.setDaemon(true);
         reader.start();
      }
      return this.socket;
   }

   private void receive(DatagramSocket s) {
      // Datagrams longer than 8192 bytes are cut to the buffer length by DatagramSocket.
      byte[] buffer = new byte[8192];
      while (!s.isClosed()) {
         // parse decodes the bytes into a String before the next receive, so one buffer serves
         // every packet.
         DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
         try {
            s.receive(dp);
         } catch (IOException e) {
            return;
         }
         IPMPack pack = IPMPack.parse(dp.getData(), dp.getLength(), dp.getAddress(), dp.getPort());
         if(pack != null) {
            handle(pack);
         }
      }
   }

   private void handle(IPMPack pack) {
      // Strips the option flags; a pack with command 0x104 gives mode 4 (BR_STATUS) with
      // RECVFILE_OPT set.
      long mode = pack.getCommand() & 0xffL;
      IPMAddress from = new IPMAddress(pack.getFromPort(), pack.getFromHost());
      if(mode == BR_ENTRY || mode == ANSENTRY || mode == BR_STATUS) {
         synchronized (this.userList) {
            IPMComEvent event = new IPMComEvent(from, pack);
            // A peer that advertises RECVFILE_OPT goes into userList and any other peer goes into
            // sendFileUserList; each put removes the other entry, so an address sits in at most
            // one map.
            if((pack.getCommand() & RECVFILE_OPT) != 0L) {
               this.userList.put(from.toString(), event);
               this.sendFileUserList.remove(from.toString());
            } else {
               this.sendFileUserList.put(from.toString(), event);
               this.userList.remove(from.toString());
            }
         }
         if(mode == BR_ENTRY) {
            // Taken under this, the same monitor as exit, so the reply cannot be sent while exit
            // is closing the socket and reopen it afterwards.
            synchronized (this) {
               if(this.entered) {
                  try {
                     send(presence(ANSENTRY), from.getInetAddress(), from.getPort());
                  } catch (IOException e) {
                     Logger.log("IPMsg answer " + e);
                  }
               }
            }
         }
      } else if(mode == BR_EXIT) {
         synchronized (this.userList) {
            this.userList.remove(from.toString());
            this.sendFileUserList.remove(from.toString());
         }
      } else if(mode == SENDMSG && (pack.getCommand() & FILEATTACH_OPT) != 0L && pack.getFileMsgInfo() != null) {
         IPMEvent event = new IPMEvent(6, pack);
         List<IPMListener> copy;
         synchronized (this.listeners) {
            // Listeners are called on a copy and outside the lock, so a listener may add or remove
            // listeners without deadlock or concurrent modification.
            copy = new ArrayList<IPMListener>(this.listeners);
         }
         for (IPMListener listener : copy) {
            listener.onIPMEvent(event);
         }
      }
   }
}
