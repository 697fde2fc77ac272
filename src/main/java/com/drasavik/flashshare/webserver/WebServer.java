/*
 * Builds and runs a small HTTP server that lets other devices fetch this app's APK, a download
 * page and two icons. The constructor finds the APK path, copies the icons from the assets to
 * external storage and registers one handler per path on a shared HttpService. start opens port
 * 4321 and launches an AcceptThread, which creates a ConnectionThread for each socket. The threads
 * share serverSocket, connections and httpService through this object, and stop closes the socket
 * and every open connection.
 */
package com.drasavik.flashshare.webserver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.util.AppConstants;
import com.drasavik.flashshare.util.AppUtils;
import com.ralnotor.base.base.HttpCommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer {
    final AtomicInteger connectionCount = new AtomicInteger(0);
    /**
     * This is a synchronized set of live connection threads. AcceptThread adds to it, and each
     * ConnectionThread removes itself when its run ends. Iterating over it must hold its lock, as
     * stop does.
     */
    final Set<ConnectionThread> connections;
    final HttpService httpService;
    /**
     * Non-null from start onward, it serves as the running flag; stop and AcceptThread close it
     * but don't clear it.
     */
    volatile ServerSocket serverSocket;
    private volatile AcceptThread acceptThread;
    String apkPath = null;
    private final String apkDir = "/data/app/";
    String logTag = "WEBSERVER";
    Context context;

    // 初始化函数，配置httpserver
    public WebServer(Context context) {
        apkPath = findApkPath(context);
        this.context = context;
        // copyIconsToSdcard reads this.context, so the field must be assigned before this call.
        copyIconsToSdcard();
        // Build the server.
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();

        // Set up the HTTP protocol processor
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        // These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
        // Connection headers to every response before it is sent.
        httpproc.addInterceptor(new ResponseConnControl());

        connections = Collections.synchronizedSet(new HashSet<ConnectionThread>());
        // Set up the HTTP service
        httpService = new HttpService(
                httpproc,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());

        // Set up request handlers
        registry.register("/flashare.apk",
                new ApkHandler(this, apkDir));
        // "/" has no wildcard, so it matches only the root path rather than every URI.
        registry.register("/",
                new IndexPageHandler(this));
        registry.register("/ipmsg_files/download.png",
                new DownloadIconHandler(this));
        registry.register("/ipmsg_files/app_icon.png",
                new AppIconHandler(this));
        httpService.setHandlerResolver(registry);
    }

    private static String findApkPath(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String apkPath = null;
        try {
            PackageInfo packageInfo
                    = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The path starts as the installed package's own APK file. Any exception, including a
            // missing package, leaves the result null.
            apkPath = packageInfo.applicationInfo.sourceDir;
            // resetVersionKey返回true时改用分享用的apk
            if (HttpCommonUtil.getInstance().resetVersionKey(apkPath)) {
                apkPath = AppUtils.getShareApkPath();
            }

        } catch (Exception e) {
            e.printStackTrace();
            apkPath = null;
        }
        return apkPath;
    }

    private void copyIconsToSdcard() {
        if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            Logger.log("sdcard not exist");
            return;
        } else {
            String appName = AppConstants.APP_NAME;
            try {
                // Each asset is copied unless a file of the expected length already exists. For
                // example, a download.png of length 9 is kept, while one of length 0, left empty
                // by createNewFile in an earlier failed run, is deleted and written again.
                String[] files = new String[]{"app_icon.png", "download.png"};
                for (int i = 0; i < 2; i++) {
                    String strFilePath = "";
                    String strFileName = files[i];
                    int filesize = 0;
                    if (strFileName.equals("app_icon.png")) {
                        filesize = 10;
                    } else if (strFileName.equals("download.png")) {
                        filesize = 9;
                    }
                    strFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + appName;
                    String filePath = strFilePath + "/" + strFileName;
                    File path = new File(strFilePath);
                    File file = new File(filePath);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    if (!file.exists()) {
                        file.createNewFile();
                    } else {
                        if (file.length() == filesize) {  // 文件存在且大小正常
                            Logger.log("file " + strFileName + " already exist");
                            continue;
                        } else {           // 文件存在但大小不对要删除
                            file.delete();
                        }
                    }
                    InputStream myInput;
                    myInput = context.getResources().getAssets().open(strFileName);
                    OutputStream myOutput = new FileOutputStream(filePath);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                    myOutput.flush();
                    myOutput.close();
                    myInput.close();
                    Logger.log("file " + strFileName + "copy done");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.log("================checkPNG done============");
        }
    }

    // 启动Http服务器
    public final void start() throws IOException {
        // stop never resets serverSocket, so this guard also rejects start on a stopped instance.
        if (serverSocket != null) {
            throw new IllegalStateException(this.toString() + " already running");
        }
        // The ServerSocket constructor binds port 4321 on all interfaces at once. It throws
        // IOException if the port is taken, which leaves serverSocket null so start may be tried
        // again.
        ServerSocket serversocket = new ServerSocket(4321);
        serversocket.setReuseAddress(true);
        serverSocket = serversocket;
        acceptThread = new AcceptThread(this);
        acceptThread.setDaemon(false);
        acceptThread.start();
    }

    // 停止服务器
    public final void stop() {
        if (serverSocket == null) {
            return;
        }
        AcceptThread t = acceptThread;
        if (t != null) {
            t.interrupt();
            try {
                // interrupt alone doesn't release a blocked accept(); closing the socket makes
                // accept() throw, which ends AcceptThread's loop.
                t.server.serverSocket.close();
            } catch (IOException ex) {
            }
        }
        // Holding the set's lock keeps the iteration safe: a ConnectionThread that ends meanwhile
        // blocks in remove until this loop finishes.
        synchronized (connections) {
            for (ConnectionThread connection : connections) {
                connection.close();
            }
        }
    }

    @Override
    public String toString() {
        // Gives "WebServer/stopped" before start; otherwise it gives "WebServer/" followed by the
        // socket's local address and port.
        StringBuilder buffer = new StringBuilder(80);
        buffer.append("WebServer").append("/");
        if (serverSocket == null) {
            buffer.append("stopped");
        } else {
            buffer.append(serverSocket.getLocalSocketAddress());
        }
        return buffer.toString();
    }

}
