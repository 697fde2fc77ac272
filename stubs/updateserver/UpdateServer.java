/*
 * Stand-in for the update server that CheckVersionBusiness posts to (not served here): a small
 * HTTP server on 127.0.0.1. It answers check_version by comparing the posted items with the data
 * file it is given (lines "package version file", the file relative to the data file), naming the
 * newer files; it serves those files with Range and accepts the log posts, printing what it gets.
 * stop() drops the open connections at once (a reset), as a lost network does.
 * Start: updateserver.UpdateServer DATAFILE [PORT]; it prints the settings that point the app at it.
 */
package updateserver;

import com.ralnotor.base.base.md.MdDTO;
import com.ralnotor.base.base.md.MdItem;
import com.ralnotor.network.utils.FileMD5;
import com.ralnotor.network.utils.JsonUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One instance owns the listening socket and the accept thread. Each accepted connection gets its
 * own thread running serve, and open holds every live connection so stop can reset them.
 */
public class UpdateServer implements Runnable {

    private final File dataFile;
    /**
     * It is created unbound so that SO_REUSEADDR can be set before the bind, where the option
     * takes effect.
     */
    private final ServerSocket serverSocket = new ServerSocket();
    /**
     * The set is synchronized for single calls, but iteration in stop still has to hold its lock.
     */
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private final Thread acceptThread = new Thread(this, "update-server");

    public UpdateServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        serverSocket.setReuseAddress(true);
        // It listens on loopback only. Port 0 lets the system pick a free port, which getPort
        // reads back.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // Connections are accepted from here on, before the constructor returns.
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The listener is closed first so that the blocked accept throws and run returns; only then
     * are the remaining connections closed.
     */
    public void stop() {
        try {
            serverSocket.close();
            // The port keeps taking connections until the accept call has returned.
            acceptThread.join(5000);
        } catch (IOException | InterruptedException ignored) {
        }
        synchronized (open) {
            for (Socket socket : open) {
                try {
                    // A linger of zero makes close discard unsent data and reset the connection
                    // instead of shutting it down in order.
                    socket.setSoLinger(true, 0);
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            open.clear();
        }
    }

    @Override
    public void run() {
        // The loop ends when close makes accept throw, which returns at the catch.
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                // The socket is recorded before its thread starts, so stop can reset it even while
                // the request is still being read.
                open.add(socket);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "update-server-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one request on the connection, then closes it once the client has. */
    private void serve(Socket socket) {
        // This holds "?" so the error line below still names something when the request fails
        // before its path is parsed.
        String path = "?";
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // The request line is "METHOD target VERSION". A line without a space makes request[1]
            // throw, and the catch logs it.
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            // Headers end at the first empty line. Names are lowercased with Locale.US so that
            // lookups by lowercase name match any casing, and a repeated header keeps its last
            // value.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            // A client sending Expect: 100-continue waits for this interim reply before it sends
            // the body, so the body read below would otherwise stall.
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // With no Content-Length the body is empty. A value that is not a number throws
            // NumberFormatException, which is logged.
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            // A single read may return fewer bytes than asked for. The loop repeats until the body
            // is full, and a close before that ends in EOFException.
            for (int read = 0; read < body.length; ) {
                int len = in.read(body, read, body.length - read);
                if (len == -1) {
                    throw new EOFException();
                }
                read += len;
            }
            // The query string is dropped: "/android/check_version?x=1" becomes
            // "/android/check_version".
            path = request[1].split("\\?")[0];
            System.out.println("update server: " + request[0] + " " + path + (headers.containsKey("range") ? " " + headers.get("range") : ""));
            if (path.equals("/android/check_version")) {
                checkVersion(out, new String(body, StandardCharsets.UTF_8), headers.get("host"));
            } else if (path.startsWith("/android_md_log/")) {
                System.out.println("update server: log " + new String(body, StandardCharsets.UTF_8));
                respond(out, "200 OK", "", 0);
            } else if (path.startsWith("/files/")) {
                sendFile(out, path.substring("/files/".length()), headers.get("range"));
            } else {
                respond(out, "404 Not Found", "", 0);
            }
            out.flush();
            // A lingering close: the connection stays open until the client has read the reply.
            socket.setSoTimeout(30000);
            while (in.read() != -1) {
            }
        } catch (Exception e) {
            System.out.println("update server: " + path + " " + e);
        } finally {
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * It reads bytes up to LF, drops any CR, and maps each byte to one char through ISO-8859-1.
     * End of stream before LF throws, even after a partial line.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * Each header in headers must end with CRLF; "" sends none. Connection: close tells the client
     * that the connection carries one request.
     */
    private static void respond(OutputStream out, String status, String headers, long length) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
    }

    /** The data file's entries, each {package, version, file}. */
    private List<String[]> entries() throws IOException {
        // The file is re-read on each call, so edits are seen by the next request. Blank lines
        // split to one field and are skipped, as are lines with other than three fields and those
        // starting with #.
        List<String[]> entries = new ArrayList<String[]>();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            String[] entry = line.trim().split("\\s+");
            if (entry.length == 3 && !entry[0].startsWith("#")) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private File file(String[] entry) {
        // The absolute form gives a bare data file name such as "data.txt" a parent folder to
        // resolve against.
        return new File(dataFile.getAbsoluteFile().getParentFile(), entry[2]);
    }

    /**
     * Each posted item is checked against every entry, so one package can yield several items. A
     * posted version of 3 against entries 2, 4 and 5 yields 4 and 5. A version that is not a
     * number throws, and serve logs it.
     */
    private void checkVersion(OutputStream out, String body, String host) throws Exception {
        MdDTO request = JsonUtil.fromJson(body, MdDTO.class);
        List<MdItem> newer = new ArrayList<MdItem>();
        for (MdItem posted : request.getParams()) {
            for (String[] entry : entries()) {
                int version = Integer.parseInt(entry[1]);
                if (entry[0].equals(posted.getPackname()) && version > posted.getFile_version()) {
                    MdItem item = new MdItem();
                    item.setPackname(entry[0]);
                    item.setFile_version(version);
                    // The URL carries only the file name, and sendFile looks files up by that name
                    // alone.
                    item.setUrl("http://" + host + "/files/" + file(entry).getName());
                    item.setFilesize(file(entry).length());
                    // The size and MD5 are computed from the file on every request.
                    item.setMd5(FileMD5.getFileMD5String(file(entry).getPath()));
                    newer.add(item);
                }
            }
        }
        MdDTO reply = new MdDTO();
        reply.setTime(String.valueOf(System.currentTimeMillis()));
        reply.setParams(newer);
        byte[] json = JsonUtil.toJson(reply).getBytes(StandardCharsets.UTF_8);
        // Content-Length is the length of the UTF-8 bytes, which can exceed the JSON's char count.
        respond(out, "200 OK", "Content-Type: application/json; charset=UTF-8\r\n", json.length);
        out.write(json);
    }

    /** Sends a file the data file lists, whole or the byte range "bytes=start-[end]" asks for. */
    private void sendFile(OutputStream out, String name, String range) throws IOException {
        // Only listed names are served. When several entries share a name, the last one that is a
        // regular file wins.
        File file = null;
        for (String[] entry : entries()) {
            if (file(entry).getName().equals(name) && file(entry).isFile()) {
                file = file(entry);
            }
        }
        if (file == null) {
            respond(out, "404 Not Found", "", 0);
            return;
        }
        long length = file.length();
        long start = 0;
        // end is inclusive. An empty file gives end -1 and a body of 0 bytes.
        long end = length - 1;
        String status = "200 OK";
        String headers = "Content-Type: application/vnd.android.package-archive\r\nAccept-Ranges: bytes\r\n";
        // A Range header without the "bytes=" prefix is ignored, and the whole file is sent with
        // 200.
        if (range != null && range.startsWith("bytes=")) {
            // The limit of -1 keeps the trailing empty field, so "bytes=100-" gives ["100", ""].
            // On a 1000-byte file this serves 100..999 (900 bytes), "bytes=100-5000" is clamped to
            // end 999, and "bytes=1000-" gets 416.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
            if (start > end) {
                respond(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n", 0);
                return;
            }
            status = "206 Partial Content";
            headers += "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n";
        }
        // The headers go out before the file is opened, so a failure to open it surfaces only in
        // the log.
        respond(out, status, headers, end - start + 1);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            int len;
            // Each read is capped at the bytes left, so nothing past end is sent. The loop also
            // stops at end of file if the file shrank.
            while (left > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, len);
                left -= len;
            }
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: updateserver.UpdateServer DATAFILE [PORT]");
            return;
        }
        // With no PORT argument the system picks a free port.
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        String base = "http://127.0.0.1:" + server.getPort();
        System.out.println("update server on " + base + "; point the app at it with");
        // These are the JVM system properties the app reads for its version-check and log URLs.
        System.out.println("  -Dflashshare.playApp.newmd=" + base + "/android/check_version"
                + " -Dflashshare.playApp.newmdlogreq=" + base + "/android_md_log/req");
    }
}
