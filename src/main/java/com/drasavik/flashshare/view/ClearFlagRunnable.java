package com.drasavik.flashshare.view;

/**
 * When run, calls SildeActivity.access$2500 with the owning activity.
 */
final class ClearFlagRunnable implements Runnable {

    final SildeActivity activity;

    ClearFlagRunnable(SildeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SildeActivity.access$2500(activity);
    }
}
