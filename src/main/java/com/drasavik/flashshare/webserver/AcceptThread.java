/*
 * Accepts incoming sockets for a WebServer on its own thread and hands each one to a new daemon
 * ConnectionThread, which is recorded in the server's shared connections set. The loop ends when
 * accept() throws, which is how WebServer.stop ends it by closing the socket. The exception is
 * kept in error, and the listening socket is closed either way.
 */
package com.drasavik.flashshare.webserver;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;

final class AcceptThread extends Thread {
    final WebServer server;
    private volatile Exception error;

    AcceptThread(WebServer server) {
        super();
        this.server = server;
    }

    @Override
    public final void run() {
        try {
            while (!interrupted()) {
                // 接收连接
                Socket socket = server.serverSocket.accept(); // 获取socket
                this.server.connectionCount.incrementAndGet();

                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                conn.bind(socket, new BasicHttpParams());

                ConnectionThread t = new ConnectionThread(this.server
                        , conn);
                this.server.connections.add(t);
                t.setDaemon(true);
                t.start();
            }
        } catch (Exception ex) {
            this.error = ex;
        } finally {
            try {
                this.server.serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

}
