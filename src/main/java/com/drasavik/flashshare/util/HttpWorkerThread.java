/*
 * A thread that is its own uncaught-exception handler: on an uncaught exception, or when
 * finalized, it aborts the request if a client is set and the request is not already aborted, then
 * drops the client. Code running on the thread sets httpClient and request through the public
 * fields.
 */
package com.drasavik.flashshare.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public final class HttpWorkerThread extends Thread implements Thread.UncaughtExceptionHandler {
    public HttpClient httpClient;
    public HttpRequestBase request;

    public HttpWorkerThread(ThreadGroup group, Runnable runnable, String name) {
        super(group, runnable, name, 0L);
        setUncaughtExceptionHandler(this);
    }

    protected final void finalize() throws Throwable {
        // A null throwable runs only the cleanup and prints no stack trace.
        uncaughtException(this, null);
        super.finalize();
    }

    public final void uncaughtException(Thread thread, Throwable e) {
        try {
            if (httpClient != null) {
                if (request != null && !request.isAborted()) {
                    request.abort();
                }

                httpClient = null;
            }
        } catch (Exception ignored) {
        }

        if (e != null) {
            e.printStackTrace();
        }

    }
}
