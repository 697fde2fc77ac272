/*
 * Keeps the owning SildeActivity; running its action does nothing, so choosing it changes nothing.
 */
package com.drasavik.flashshare.view;

final class CancelHomeAction implements ActionCallback {

    final SildeActivity activity;

    CancelHomeAction(SildeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAction() {
    }
}
