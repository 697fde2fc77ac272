/*
 * Builds Apache DefaultHttpClient instances with 15-second connect and read timeouts. genClient
 * makes a new client from createParams on every call. Subclasses override createParams, calling
 * super first, to add their own settings to the same params.
 */
package com.ralnotor.base.base.md;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP clients of the update requests: 15 s to connect and to read.
 */
public class BaseClientFactory {

    protected final Context context;

    public BaseClientFactory(Context context) {
        this.context = context;
    }

    protected HttpParams createParams() {
        HttpParams params = new BasicHttpParams();
        // The values are in milliseconds, so 15000 is 15 s. A connect or a socket read that waits
        // longer than that fails with an exception.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        return params;
    }

    public DefaultHttpClient genClient() {
        return new DefaultHttpClient(createParams());
    }
}
