package com.drasavik.flashshare.transfer;

import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.ipmsg.IPMsg;

import java.io.File;

/**
 * Performs the send off the caller's thread. Only a positive sendFile return registers the file,
 * the history row and the peer address under the serial; a failed send is recorded as a failed
 * history row, with the failure toast.
 */
final class SendFileThread extends Thread {
  final TransferManager manager;

  @Override
  public final void run() {
    long ret = IPMsg.getInstance(null).sendFile(event.getIPMAddress(), file, serial);
    if (ret > 0) {
      manager.putFile(serial, file);
      manager.insertSendRecord(serial, event.getPack().getUser(), file);
      // The address comes from the event, so stopSendTask can notify this peer later.
      manager.ipAddresses.put(serial, event.getIPMAddress().getInetAddress());
    } else {
      manager.insertSendRecord(serial, event.getPack().getUser(), file);
      manager.finishTask(serial, false, "sendFile failed");
    }
  }

  final IPMComEvent event;
  final File file;
  final String serial;

  SendFileThread(TransferManager manager, IPMComEvent event, File file, String serial) {
    super();
    this.manager = manager;
    this.event = event;
    this.file = file;
    this.serial = serial;
  }
}
