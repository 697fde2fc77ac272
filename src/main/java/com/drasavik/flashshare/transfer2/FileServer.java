/*
 * Holds one process-wide instance that accepts connections on a server socket and starts a
 * ConnectionHandler thread for each socket. init creates the instance once, and later calls can
 * replace its socket and IPMsg. Handlers register and remove themselves in the tasks map owned
 * here. cancelTask and cancelAll set a handler's cancelled flag so its send loop stops. destroy
 * cancels every registered task and clears the static reference.
 */
package com.drasavik.flashshare.transfer2;

import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.share.RequestHandler;
import com.drasavik.flashshare.transfer.TransferManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

public final class FileServer extends Thread {
    private static FileServer instance = null;
    private ServerSocket serverSocket;
    private IPMsg ipMsg;
    TransferManager fileManager;
    HashMap<String, ConnectionHandler> tasks;
    RequestHandler listener;
    private boolean stopped = false;

    /**
     * Repeated calls return the same instance, and null arguments keep the earlier values.
     * serverSocket must be set before the thread starts, since run calls accept on it.
     */
    public static FileServer init(ServerSocket serverSocket, IPMsg ipMsg) {
        if (instance == null) {
            instance = new FileServer();
            instance.tasks = new HashMap<>();
        }

        if (serverSocket != null) {
            instance.serverSocket = serverSocket;
        }

        if (ipMsg != null) {
            instance.ipMsg = ipMsg;
        }

        instance.fileManager = TransferManager.getInstance();
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            instance.cancelAll();
            instance = null;
        }
    }

    public static FileServer getInstance() {
        return instance;
    }

    /**
     * Every registered handler is flagged and the map is cleared; a handler that is still running
     * later removes its already-absent key, which HashMap ignores.
     */
    private synchronized void cancelAll() {
        Iterator iter = tasks.keySet().iterator();
        ConnectionHandler handler;
        while (iter.hasNext()) {
            handler = tasks.get(iter.next());
            if (handler != null) {
                handler.cancelled = true;
            }
        }
        tasks.clear();
    }

    public final void setListener(RequestHandler listener) {
        this.listener = listener;
    }

    /**
     * Returns false when no handler is registered under the key, for example a finished or unknown
     * transfer. True only means the flag was set: the handler stops after its current chunk.
     */
    public final boolean cancelTask(String taskKey) {
        if (tasks == null) {
            return false;
        } else {
            ConnectionHandler handler;
            synchronized (tasks) {
                handler = tasks.get(taskKey);
            }

            if (handler == null) {
                return false;
            } else {
                handler.cancelled = true;
                return true;
            }
        }
    }

    /**
     * Each connection is handed to its own thread so accept can resume at once. An IOException
     * from accept, such as closing serverSocket, ends this thread.
     */
    public final void run() {
        while (true) {
            while (!stopped) {
                try {
                    Logger.log("SocketSendFile,====Waiting for connect====");
                    Socket socket = serverSocket.accept();
                    Logger.log("SocketSendFile,====have one connection====");
                    ConnectionHandler handler = new ConnectionHandler(this, socket);
                    handler.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }

            return;
        }
    }
}
