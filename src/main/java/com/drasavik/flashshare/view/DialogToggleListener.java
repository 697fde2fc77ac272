/*
 * Click listener for a toggle button: it flips the button's selected state first, then passes the
 * new state to FlashAlertDialog.handleAutoRecv for its dialog.
 */
package com.drasavik.flashshare.view;

import android.view.View;
import android.widget.Button;

final class DialogToggleListener implements View.OnClickListener {

    final FlashAlertDialog dialog;

    DialogToggleListener(FlashAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Button button = (Button) view;
        button.setSelected(!button.isSelected());
        FlashAlertDialog.handleAutoRecv(dialog, button.isSelected());
    }
}
