package com.drasavik.flashshare.control;

import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.ipmsg.RecvFile;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.transfer2.FileServer;
import com.drasavik.flashshare.util.Prefs;
import com.drasavik.flashshare.webserver.WebServer;
import com.drasavik.flashshare.wifi.WifiHelper;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Brings up the servers for FlashControl.start on a background thread.
 */
final class StartRunnable implements Runnable {

    final FlashControl flashControl;

    StartRunnable(FlashControl flashControl) {
        this.flashControl = flashControl;
    }

    @Override
    public final void run() {
        this.flashControl.webServer = new WebServer(FlashShareApplication.getAppContext());

        // A failed web server start is only logged, and the rest of startup still runs.
        try {
            this.flashControl.webServer.start();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        this.flashControl.ipMsg = IPMsg.getInstance(Prefs.getUserName());
        this.flashControl.ipMsg.setGroup(Prefs.getGroup());
        this.flashControl.ipMsg.setHost(Prefs.getHost());
        this.flashControl.ipMsg.setBroadcastAddress(WifiHelper.getBroadcastAddress());

        try {
            // The file server listens on fixed port 9999. If binding fails, the error is only
            // logged and the server is left without a socket.
            this.flashControl.serverSocket = new ServerSocket(9999);
            FileServer.init(this.flashControl.serverSocket, this.flashControl.ipMsg).start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileServer.init(null, null).setListener(FileShareHandler.getInstance());

        // Unfinished transfers are stopped only after the file server has its listener.
        TransferManager.getInstance().stopUnfinishedTasks();

        this.flashControl.recvFile = RecvFile.getInstance();
        this.flashControl.recvFile.start();
    }
}
