/*
 * Holds one Handler bound to the looper of the thread that first calls init. getMainHandler
 * returns null until init runs.
 */
package com.drasavik.flashshare.wifi;

import android.os.Handler;

public final class MainHandler {
	
	private static Handler mainHandler = null;
		
    public static void init() {
        if (mainHandler == null) {
                mainHandler = new Handler();
        }
    }
	
    public static Handler getMainHandler() {
            return mainHandler;
    }
}
