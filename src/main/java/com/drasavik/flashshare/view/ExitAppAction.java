package com.drasavik.flashshare.view;

final class ExitAppAction implements ActionCallback {

    final SildeActivity activity;

    ExitAppAction(SildeActivity activity) {
        this.activity = activity;
    }

    /**
     * Exits the app through the owning activity.
     */
    @Override
    public final void onAction() {
        activity.exitApp();
    }
}
