/*
 * Callback that ThreadPool invokes, passing itself, when it cannot accept a submitted task.
 */
package com.drasavik.flashshare.util;

public interface RejectionHandler {

    public void rejectedExecution(final ThreadPool executor);
}
