/*
 * Shows the short send-failed toast. TransferManager.finishTask posts it to the main looper for
 * every unsuccessful finish, sends and receives alike.
 */
package com.drasavik.flashshare.transfer;

import android.widget.Toast;

import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.R;

final class SendFailedToast implements Runnable {
  final TransferManager manager;

  SendFailedToast(TransferManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    Toast.makeText(FlashShareApplication.getContext(), R.string.str_send_failed,
        Toast.LENGTH_SHORT).show();
  }
}
