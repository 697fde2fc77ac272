/*
 * Holds the owning SildeActivity, but its action does nothing, so invoking it has no effect.
 */
package com.drasavik.flashshare.view;

final class CancelExitAction implements ActionCallback {

    final SildeActivity activity;

    CancelExitAction(SildeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAction() {
    }
}
