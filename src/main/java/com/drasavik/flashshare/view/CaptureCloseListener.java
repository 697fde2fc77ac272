/*
 * Click listener that finishes the MipcaActivityCapture passed to its constructor, so any tap on
 * the view closes that activity.
 */
package com.drasavik.flashshare.view;

import android.view.View;

final class CaptureCloseListener implements View.OnClickListener {

    final MipcaActivityCapture capture;

    CaptureCloseListener(MipcaActivityCapture capture) {
        this.capture = capture;
    }

    @Override
    public final void onClick(View view) {
        capture.finish();
    }
}
