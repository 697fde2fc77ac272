/*
 * Cancels the current notification. FlashControl.showNotification schedules it one second after a
 * notice on releases below API 15.
 */
package com.drasavik.flashshare.control;

import com.drasavik.flashshare.view.NotificationHelper;

final class HideNoticeRunnable implements Runnable {

    final FlashControl flashControl;

    HideNoticeRunnable(FlashControl flashControl) {
        this.flashControl = flashControl;
    }

    @Override
    public final void run() {
        NotificationHelper.getInstance().cancelNotification();
    }
}
