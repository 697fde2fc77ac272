package com.drasavik.flashshare.view;

/**
 * Passes drawer state changes to the activity. State 0 commits the pending fragment transaction.
 */
final class MenuStateListener implements net.simonvt.menudrawer.m {
    final SildeActivity activity;

    MenuStateListener(SildeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(final int state) {
        if (state == 0)
            activity.commitPendingTransaction();
    }
}
