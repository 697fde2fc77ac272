/*
 * Thin wrappers over android.util.Log with the tag "FlashShare". String.valueOf turns a null
 * message or throwable into "null". logArgs uses the caller's own tag and prints the array with
 * Arrays.toString.
 */
package com.drasavik.flashshare.log;

import android.util.Log;

import java.util.Arrays;

public final class Logger {

    private static final String TAG = "FlashShare";

    public static void log(final String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(final String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logError(final Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logArgs(final String tag, final Object[] args) {
        Log.d(tag, Arrays.toString(args));
    }
}
