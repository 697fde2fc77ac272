/*
 * Adds a fixed User-Agent to the base factory's params, so every client that genClient makes sends
 * it along with the 15-second timeouts.
 */
package com.ralnotor.base.base.md;

import android.content.Context;

import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * A client that sends the given User-Agent.
 */
public class CustomUAClientFactory extends BaseClientFactory {

    private final String userAgent;

    public CustomUAClientFactory(Context context, String userAgent) {
        super(context);
        this.userAgent = userAgent;
    }

    @Override
    protected HttpParams createParams() {
        // Calling super first keeps the timeouts; the User-Agent is then set on that same params
        // object.
        HttpParams params = super.createParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        return params;
    }
}
