/*
 * Toggle handler from the file-offer dialog that copies the switch state into FlashControl's
 * receive-enabled flag, which NetResPage checks before deciding whether to show that dialog.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.view.ToggleCallback;

final class AutoRecvCallback implements ToggleCallback {
    final NetResPage page;

    AutoRecvCallback(NetResPage page) {
        this.page = page;
    }

    @Override // com.drasavik.flashshare.view.ToggleCallback
    public final void onToggle(boolean state) {
        FlashControl.getInstance().setRecvEnabled(state);
    }
}
