package com.drasavik.flashshare.view;

final class NoOpActionOne implements ActionCallback {

    final SildeActivity activity;

    NoOpActionOne(SildeActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing; the action is accepted and ignored.
     */
    @Override
    public final void onAction() {
    }
}
