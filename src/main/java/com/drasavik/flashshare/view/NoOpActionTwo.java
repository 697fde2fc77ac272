package com.drasavik.flashshare.view;

final class NoOpActionTwo implements ActionCallback {

    final SildeActivity activity;

    NoOpActionTwo(SildeActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing; the action is accepted and ignored.
     */
    @Override
    public final void onAction() {
    }
}
