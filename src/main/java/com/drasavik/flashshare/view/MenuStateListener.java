package com.drasavik.flashshare.view;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Passes drawer state changes to the activity. The change to closed commits the pending fragment
 * transaction.
 */
final class MenuStateListener implements MenuDrawer.OnDrawerStateChangeListener {
    final SildeActivity activity;

    MenuStateListener(SildeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDrawerStateChange(final int oldState, final int state) {
        if (state == MenuDrawer.STATE_CLOSED)
            activity.commitPendingTransaction();
    }

    @Override
    public final void onDrawerSlide(final float openRatio, final int offsetPixels) {
    }
}
