/*
 * Performs the teardown that FlashControl.stop queues on a background thread. It leaves the IPMsg
 * session, stops the web server, closes the file socket, destroys the FileServer, stops the
 * receiver and stops unfinished transfers.
 */
package com.drasavik.flashshare.control;

import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.transfer2.FileServer;

import java.io.IOException;

final class StopRunnable implements Runnable {

    final FlashControl flashControl;

    StopRunnable(FlashControl flashControl) {
        this.flashControl = flashControl;
    }

    @Override
    public final void run() {
        // Checking and clearing started makes a repeated stop do nothing and lets start run again
        // afterwards.
        if (this.flashControl.started) {
            this.flashControl.started = false;
            // Relies on StartRunnable having already assigned ipMsg, webServer and recvFile;
            // serverSocket is null when its port was busy.
            this.flashControl.ipMsg.exit();

            try {
                this.flashControl.webServer.stop();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                if (this.flashControl.serverSocket != null) this.flashControl.serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            FileServer.destroy();

            this.flashControl.recvFile.stop();
            // Cleared so the next receive session begins with recvFileStatus false until
            // startReceiving sets it.
            this.flashControl.recvFileStatus = false;

            TransferManager.getInstance().stopUnfinishedTasks();
        }
    }
}
