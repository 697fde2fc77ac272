package com.drasavik.flashshare.view;

final class NoOpActionThree implements ActionCallback {

    final SildeActivity activity;

    NoOpActionThree(SildeActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing; the action is accepted and ignored.
     */
    @Override
    public final void onAction() {
    }
}
