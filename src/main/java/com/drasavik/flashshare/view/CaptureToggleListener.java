/*
 * Click listener that flips the capture activity's flash: it calls turnOffFlash or turnOnFlash
 * depending on the shared flashOn field, then stores the new state back in that field.
 */
package com.drasavik.flashshare.view;

import android.view.View;

final class CaptureToggleListener implements View.OnClickListener {

    final MipcaActivityCapture capture;

    CaptureToggleListener(MipcaActivityCapture capture) {
        this.capture = capture;
    }

    @Override
    public final void onClick(View view) {
        if (capture.flashOn) {
            capture.turnOffFlash();
            capture.flashOn = false;
        } else {
            capture.turnOnFlash();
            capture.flashOn = true;
        }
    }
}
