/*
 * No-op callback for dialog buttons that need no action, such as the disconnect alert's OK.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.view.ActionCallback;

final class EmptyDialogListener implements ActionCallback {

    @Override
    public final void onAction() {
    }
}
