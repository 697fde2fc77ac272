package com.drasavik.flashshare.view;

final class ShowMenuAction implements ActionCallback {

    final SildeActivity activity;

    ShowMenuAction(SildeActivity activity) {
        this.activity = activity;
    }

    /**
     * Exits the app through the owning activity; no menu is shown.
     */
    @Override
    public final void onAction() {
        activity.exitApp();
    }
}
