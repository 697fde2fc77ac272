/*
 * Runs a looper on its own thread and builds a DecodeHandler on it, so that frame decoding happens
 * off the thread that starts it. The constructor sets the hints: the formats to look for, plus an
 * optional character set. A caller starts the thread and then calls getHandler. getHandler waits
 * until run has created the handler, so messages are not sent before there is a handler to receive
 * them.
 */
package com.fenletro.app.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.drasavik.flashshare.view.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames, so that the screen stays responsive.
 */
final class DecodeThread extends Thread {

    private final MipcaActivityCapture activity;
    private final Hashtable<DecodeHintType, Object> hints;
    private final CountDownLatch handlerInitLatch;
    private Handler handler;

    DecodeThread(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        // The count is one, so the single countDown in run releases every thread waiting in
        // getHandler at the same moment.
        handlerInitLatch = new CountDownLatch(1);
        hints = new Hashtable<DecodeHintType, Object>(3);
        // The screen scans QR codes unless the caller names other formats.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.add(BarcodeFormat.QR_CODE);
        }
        // A null or empty formats argument becomes a vector holding only QR_CODE, so
        // POSSIBLE_FORMATS is always present in the hints.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    Handler getHandler() {
        try {
            // This blocks until run counts down. After that, every call returns at once with the
            // same handler.
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            // continue
        }
        // If the wait is interrupted before run counts down, the handler field may still be null
        // here.
        return handler;
    }

    @Override
    public void run() {
        // prepare must come before the handler is built, because a Handler binds to the looper of
        // the thread that creates it.
        Looper.prepare();
        handler = new DecodeHandler(activity, hints);
        // The count goes down only after the handler field is set, so a released getHandler call
        // always sees the handler.
        handlerInitLatch.countDown();
        // loop blocks here until DecodeHandler quits this looper in response to a quit message.
        Looper.loop();
    }
}
