/*
 * Hands out DefaultHttpClient instances from two lazily created, shared factories: a plain one and
 * one with a custom user agent.
 */
package com.ralnotor.base.base.md;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

public class ClientFactory {
    private static PushClientFactory pcf = null;
    private static BaseClientFactory bcf = null;

    /**
     * Synchronized so concurrent first calls create only one factory; the context passed on later
     * calls is not used.
     */
    public synchronized static DefaultHttpClient getClient(Context mContext) {
        if (pcf == null) {
            pcf = new PushClientFactory(mContext);
        }
        return pcf.genClient();
    }

    public synchronized static DefaultHttpClient getCustomUAClient(Context mContext, String UA) {
        if (bcf == null) {
            bcf = new CustomUAClientFactory(mContext, UA);
        }
        return bcf.genClient();
    }
}
