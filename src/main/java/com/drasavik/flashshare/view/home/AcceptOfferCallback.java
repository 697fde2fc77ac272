/*
 * Accepts an incoming file offer: marks FlashControl busy, queues a receive task for the offered
 * packet on the TransferManager, and then shows the transmission queue of the owning page's
 * activity.
 */
package com.drasavik.flashshare.view.home;

import android.os.Environment;

import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.ipmsg.IPMEvent;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.ipmsg.RecvFile.RecvFileInfo;
import com.drasavik.flashshare.transfer.TransferManager;
import com.drasavik.flashshare.view.ActionCallback;

import java.io.File;

final class AcceptOfferCallback implements ActionCallback {
    final IPMEvent event;
    final NetResPage page;

    AcceptOfferCallback(NetResPage page, IPMEvent event) {
        this.page = page;
        this.event = event;
    }

    @Override // com.drasavik.flashshare.view.ActionCallback
    public final void onAction() {
        FlashControl.getInstance().markBusy();
        String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "FlaShare";
        // The packet number is used as the task number, the local user and host come from the
        // IPMsg singleton, and the fifth argument is passed as null.
        RecvFileInfo f = new RecvFileInfo(this.event.getPack().getNo(), this.event.getPack(), IPMsg.getInstance().getUser(), IPMsg.getInstance().getHost(), null, filePath);
        TransferManager.getInstance().addRecvTask(f);
        this.page.activity.showTransmissionQueue();
    }
}
