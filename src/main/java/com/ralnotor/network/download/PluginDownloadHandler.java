/*
 * Handler bound to a caller-supplied Looper, so its messages run on that Looper's thread.
 */
package com.ralnotor.network.download;

import android.os.Handler;
import android.os.Looper;

public class PluginDownloadHandler extends Handler {
    public PluginDownloadHandler(Looper looper) {
        super(looper);
    }
}
