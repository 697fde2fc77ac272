/*
 * Runs on a background thread after stopReceiving: it leaves the IPMsg session, clears the chosen
 * peer name and stops unfinished transfers.
 */
package com.drasavik.flashshare.control;

import com.drasavik.flashshare.transfer.TransferManager;

final class ResetRunnable implements Runnable {

    final FlashControl flashControl;

    ResetRunnable(FlashControl flashControl) {
        this.flashControl = flashControl;
    }

    @Override
    public final void run() {
        this.flashControl.ipMsg.exit();
        FlashControl.getInstance().setSelectedName(null);

        TransferManager.getInstance().stopUnfinishedTasks();
    }
}
