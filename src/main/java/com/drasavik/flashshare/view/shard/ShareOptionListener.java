package com.drasavik.flashshare.view.shard;

/**
 * Told which share option was picked: 1 SMS, 2 Bluetooth, 3 QR code, 4 Facebook, 5 more.
 */
public interface ShareOptionListener {

    void onOptionSelected(int option);
}
