package com.drasavik.flashshare.view;

/**
 * When run, clears the activity's back-press flag, so a later back press starts over.
 */
final class ClearFlagRunnable implements Runnable {

    final SildeActivity activity;

    ClearFlagRunnable(SildeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.backPressedOnce = false;
    }
}
