/*
 * Click listener that forwards every tap to FlashAlertDialog.handleAgree, passing the dialog given
 * to its constructor.
 */
package com.drasavik.flashshare.view;

import android.view.View;

final class DialogConfirmListener implements View.OnClickListener {

    final FlashAlertDialog dialog;

    DialogConfirmListener(FlashAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        FlashAlertDialog.handleAgree(dialog);
    }
}
