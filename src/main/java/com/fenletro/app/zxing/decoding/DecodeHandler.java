/*
 * Decodes camera preview frames on the decode thread's looper and reports each outcome to the
 * capture activity's handler. A decode message carries the frame bytes in obj and the frame's
 * width and height in arg1 and arg2. CameraManager crops the frame to a luminance source,
 * HybridBinarizer turns it to black and white, and the MultiFormatReader looks for a code using
 * the hints DecodeThread built. Each decode message gets exactly one reply, decode_succeeded or
 * decode_failed, and a quit message stops this looper.
 */
package com.fenletro.app.zxing.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.view.MipcaActivityCapture;
import com.fenletro.app.zxing.camera.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

/**
 * Decodes the viewfinder part of a preview frame on the decode thread and tells the capture
 * screen whether a code was found.
 */
final class DecodeHandler extends Handler {

    private final MipcaActivityCapture activity;
    private final MultiFormatReader multiFormatReader;

    DecodeHandler(MipcaActivityCapture activity, Hashtable<DecodeHintType, Object> hints) {
        this.activity = activity;
        multiFormatReader = new MultiFormatReader();
        // decodeWithState reuses the hints set here, so every frame uses the same format and
        // character set hints without setting them again.
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            // The handler was made on the decode thread, so myLooper is that thread's looper.
            // Quitting it makes Looper.loop in DecodeThread.run return, which ends the thread.
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                CameraManager.get().buildLuminanceSource(data, width, height)));
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // This runs whether or not decoding threw, so the reader's per-frame state is cleared
            // before the next frame arrives.
            multiFormatReader.reset();
        }
        if (rawResult != null) {
            // Sending to activity.getHandler() queues the Result on that handler's thread, so the
            // activity handles it there and not on the decode thread.
            Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult).sendToTarget();
        } else {
            Message.obtain(activity.getHandler(), R.id.decode_failed).sendToTarget();
        }
    }
}
