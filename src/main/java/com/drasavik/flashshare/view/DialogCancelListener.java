/*
 * Click listener that forwards every tap to FlashAlertDialog.handleReject, passing the dialog
 * given to its constructor.
 */
package com.drasavik.flashshare.view;

import android.view.View;

final class DialogCancelListener implements View.OnClickListener {

    final FlashAlertDialog dialog;

    DialogCancelListener(FlashAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        FlashAlertDialog.handleReject(dialog);
    }
}
