/*
 * Serves one accepted socket on its own thread. It reads the request header until a "0:0:" or
 * "ff:ff:" marker appears. An "ff:ff:" request is handed to the owner's listener; otherwise the
 * handler streams the file that the owner's TransferManager maps to the header's seventh
 * colon-separated field. While streaming, the handler sits in the owner's shared tasks map under
 * that key, so FileServer.cancelTask can set its cancelled flag, which the copy loop checks after
 * each chunk. Progress and the result go to TransferManager, and the finally block removes the
 * task entry and closes the file, input stream and socket.
 */
package com.drasavik.flashshare.transfer2;

import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.ipmsg.IPMAddress;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.transfer.TransferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

public final class ConnectionHandler extends Thread {
    /**
     * Source of the shared tasks map, the fileManager that resolves keys to files, and the
     * listener for link requests.
     */
    final FileServer owner;
    Socket socket;
    InputStream input;
    OutputStream output;
    /**
     * One 4096-byte buffer is reused first for reading the header and then for each file chunk
     * written.
     */
    byte[] buffer;
    /**
     * Set from other threads by FileServer.cancelTask and cancelAll; the send loop reads it after
     * each written chunk.
     */
    boolean cancelled;
    /**
     * Key of this handler in owner.tasks; it stays null until the header is parsed, and the
     * finally block passes it to unregisterTask.
     */
    String taskKey;
    String folderBaseDir;
    String folderSerial;

    public ConnectionHandler(FileServer fileServer, Socket socket) {
        super();
        input = null;
        output = null;
        buffer = new byte[4096];
        cancelled = false;
        taskKey = null;
        folderBaseDir = null;
        folderSerial = null;
        this.owner = fileServer;
        this.socket = socket;
    }

    /**
     * Locks the same map monitor as registerTask and FileServer.cancelTask, so removal never
     * interleaves with a lookup.
     */
    private void unregisterTask(String key) {
        synchronized (owner.tasks) {
            owner.tasks.remove(key);
        }
    }

    /**
     * Publishing the handler before any bytes are sent lets cancelTask find it for the whole
     * transfer; the key is kept so the finally block can remove it.
     */
    public final void registerTask(String taskKey, ConnectionHandler handler) {
        synchronized (owner.tasks) {
            owner.tasks.put(taskKey, handler);
        }
        this.taskKey = taskKey;
    }

    /**
     * Only stored here for callers to read back through the getters; run does not use these
     * fields.
     */
    public final void setFolderInfo(String folderSerial, String folderBaseDir) {
        this.folderSerial = folderSerial;
        this.folderBaseDir = folderBaseDir;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final String getFolderSerial() {
        return folderSerial;
    }

    public final String getFolderBaseDir() {
        return folderBaseDir;
    }

    public final void run() {
        FileInputStream inFile = null;
        try {
            int num;
            boolean isLinkRequest = false;
            StringBuffer fileInfoSb = new StringBuffer();
            input = socket.getInputStream();
            output = socket.getOutputStream();

            // Read until a "0:0:" or an "ff:ff:" header has arrived
            while ((num = input.read(buffer)) != -1) {
                // Each chunk is decoded with the platform charset and appended, and the whole
                // accumulated text is searched again, so a marker split across two reads is still
                // found.
                fileInfoSb.append(new String(buffer, 0, num));

                // "0:0:" wins: a header containing it is treated as a file request even if
                // "ff:ff:" is also present. If the stream ends before either marker, the loop
                // exits and whatever arrived is parsed as a file request.
                if (fileInfoSb.toString().indexOf("0:0:") == -1) {
                    if (fileInfoSb.toString().indexOf("ff:ff:") == -1) {
                        continue;
                    }
                    isLinkRequest = true;
                }

                break;
            }

            if (isLinkRequest) {
                // When the header's first byte is 1, the peer is turned away with no reply if
                // another address is already selected; otherwise its address becomes the selected
                // name.
                if (fileInfoSb.toString().getBytes()[0] == 1) {
                    if (FlashControl.getInstance().hasSelectedName()) {
                        if (!FlashControl.getInstance().matchesSelectedName(this.socket.getInetAddress().toString())) {
                            return;
                        }
                    }

                    FlashControl.getInstance().setSelectedName(this.socket.getInetAddress().toString());
                }

                // The socket is closed in finally as soon as handleRequest returns, so the
                // listener must finish writing to output before returning.
                if (owner.listener != null) {
                    owner.listener.handleRequest(this, output, fileInfoSb.toString(),
                            new IPMAddress(IPMsg.getInstance("").getIPMsgPort(), socket.getInetAddress()));
                }
                return;
            }

            String info = fileInfoSb.toString();
            // Seven fields are taken in order, and the seventh is the file key. For example,
            // "1:7:user:pc:32:cmd:42:0:0:" gives no = "42". With fewer fields, nextToken throws
            // NoSuchElementException, which the IOException handler does not catch, though finally
            // still runs.
            StringTokenizer parser = new StringTokenizer(info, ":", false);
            String version = parser.nextToken();
            String packetNumber = parser.nextToken();
            String name = parser.nextToken();
            String hostname = parser.nextToken();
            String commandNumber = parser.nextToken();
            String command = parser.nextToken();
            String no = parser.nextToken();
            // Assigned before the file lookup so an IOException after this point is reported under
            // this key.
            taskKey = no;
            Logger.log("command :" + command);
            Logger.log("no :" + no);
            long fileLength = 0;
            File file = owner.fileManager.getFile(no);
            // When the key maps to no file, nothing is written and the socket is just closed.
            if (file != null) {
                TransferManager.getInstance().insertSendRecord(no, name, file);
                registerTask(no, this);
                Logger.log("have");
                inFile = new FileInputStream(file);
                fileLength = file.length();
                int rate = 0;
                long total = 0;

                int fileTransferNum;
                while ((fileTransferNum = inFile.read(buffer)) != -1) {
                    output.write(buffer, 0, fileTransferNum);
                    total += fileTransferNum;
                    // Progress is reported only when the whole percentage changes. For a
                    // 1,000,000-byte file, the first 4096-byte chunk gives 0 and no update; after
                    // the third chunk, 12288 bytes give 1 and one update. An empty file never
                    // enters the loop, so no division by zero occurs.
                    int newRate = (int) ((double) total / fileLength * 100.0D);
                    if (newRate != rate) {
                        TransferManager.getInstance().updateProgress(no, fileLength, total);
                        rate = newRate;
                    }

                    // The flag is checked after writing, so at most one further chunk goes out
                    // once cancel is set.
                    if (cancelled) {
                        break;
                    }
                }

                output.flush();
                // A completed send reports 100% explicitly before finishing the task as
                // successful; a cancelled send finishes it as failed.
                if (!cancelled) {
                    TransferManager.getInstance().updateProgress(no, fileLength, fileLength);
                    TransferManager.getInstance().finishTask(no, true, "SocketSendFile !stopTask");
                } else {
                    TransferManager.getInstance().finishTask(no, false, "SocketSendFile stopTask");
                }
            }

            Logger.log(info);
            Logger.log("complete");
        } catch (IOException e) {
            e.printStackTrace();
            // If the failure happened before the header was parsed, taskKey is still null and
            // finishTask receives null.
            TransferManager.getInstance().finishTask(taskKey, false, "SocketSendFile IOException");
        } finally {
            try {
                unregisterTask(taskKey);
                if (inFile != null) {
                    inFile.close();
                }

                if (input != null) {
                    input.close();
                }

                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
}
