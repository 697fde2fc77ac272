/*
 * Serves one bound HTTP connection. run passes it repeatedly to the server's shared HttpService,
 * one request and response per call, until the connection closes, the thread is interrupted or a
 * call throws. On exit it removes itself from the server's connections set and shuts the
 * connection down.
 */
package com.drasavik.flashshare.webserver;

import java.io.IOException;

import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

final class ConnectionThread extends Thread {

    final WebServer server;
    private final HttpServerConnection connection;
    private volatile Exception error;

    public ConnectionThread(
            WebServer server,
            final HttpServerConnection connection) {
        super();
        this.server = server;
        this.connection = connection;
    }

    /**
     * Interrupting alone wouldn't wake a thread blocked reading the socket, so the connection is
     * also shut down; the pending handleRequest then throws and run ends.
     */
    public final void close() {
        interrupt();
        try {
            this.connection.shutdown();
        } catch (IOException ignored) {
        }
    }

    @Override
    public final void run() {
        HttpContext context = new BasicHttpContext();
        try {
            while (this.connection.isOpen() && !Thread.interrupted()) {
                this.server.httpService.handleRequest(
                        this.connection, context);
            }
        } catch (Exception ex) {
            this.error = ex;
        } finally {
            this.server.connections.remove(this);
            try {
                this.connection.shutdown();
            } catch (IOException ignored) {
            }
        }
    }

}
