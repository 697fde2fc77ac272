package com.drasavik.flashshare.view.transmission;

import android.database.ContentObserver;

/**
 * Hands a history change, which may come on a transfer thread, to the page's handler.
 */
final class TransmissionObserver extends ContentObserver {
    final Transmission page;

    TransmissionObserver(Transmission page) {
        super(null);
        this.page = page;
    }

    @Override
    public void onChange(boolean selfChange) {
        page.handler.sendEmptyMessage(1);
    }
}
