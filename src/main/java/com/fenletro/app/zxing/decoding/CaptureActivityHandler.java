/*
 * Handler state machine for one scan. The constructor starts the decode thread and the preview and
 * requests the first frame. decode_failed requests another frame for the decode thread,
 * decode_succeeded moves to SUCCESS and passes the Result to the activity, and auto_focus
 * re-requests focus only in PREVIEW. quitSynchronously moves to DONE, stops the preview, tells the
 * decode thread to quit and waits briefly for it.
 */
package com.fenletro.app.zxing.decoding;

import android.os.Handler;
import android.os.Message;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.view.MipcaActivityCapture;
import com.fenletro.app.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * Runs the scan on the capture screen's thread: starts the preview, asks for frames for the decode
 * thread until one decodes, and hands that result to the activity.
 */
public final class CaptureActivityHandler extends Handler {

    private static final int PREVIEW = 0;
    private static final int SUCCESS = 1;
    private static final int DONE = 2;

    private final MipcaActivityCapture activity;
    private final DecodeThread decodeThread;
    private int state;

    public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet);
        decodeThread.start();
        // State starts at SUCCESS because restartPreviewAndDecode acts only from SUCCESS, so this
        // lets the first request through.
        state = SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        // After a success or a quit, state is no longer PREVIEW, so the next auto_focus message
        // ends the focus loop.
        if (message.what == R.id.auto_focus) {
            // Focus again and again while scanning.
            if (state == PREVIEW) {
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.decode_succeeded) {
            state = SUCCESS;
            activity.handleDecode((Result) message.obj);
        } else if (message.what == R.id.decode_failed) {
            // Nothing found: decode the next frame.
            state = PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    public void quitSynchronously() {
        state = DONE;
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            // Waits at most 500 ms for the decode thread; an interrupt is ignored and shutdown
            // continues.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops a result that arrived meanwhile.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (state == SUCCESS) {
            state = PREVIEW;
            // The frame goes to the decode thread's handler as R.id.decode, while focus results
            // come back to this handler.
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            activity.drawViewfinder();
        }
    }
}
