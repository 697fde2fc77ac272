/*
 * A Runnable that finishes the given activity when run. InactivityTimer posts it with a delay, so
 * the screen closes after a period with no scans.
 */
package com.fenletro.app.zxing.decoding;

import android.app.Activity;

final class FinishListener implements Runnable {

    private final Activity activityToFinish;

    FinishListener(Activity activityToFinish) {
        this.activityToFinish = activityToFinish;
    }

    @Override
    public void run() {
        activityToFinish.finish();
    }
}
