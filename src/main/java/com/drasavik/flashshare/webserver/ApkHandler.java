/*
 * Serves the file at the server's apkPath as a binary download for GET, HEAD and POST requests.
 * Other methods raise MethodNotSupportedException, which HttpService answers with 501 Not
 * Implemented. A missing, unreadable or directory path raises a plain HttpException, which
 * HttpService answers with 500.
 */
package com.drasavik.flashshare.webserver;

import com.drasavik.flashshare.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

public final class ApkHandler implements HttpRequestHandler {
    final WebServer server;
    private final String apkDir;

    public ApkHandler(final WebServer server, String apkDir) {
        super();
        this.server = server;
        this.apkDir = apkDir;
    }

    public final void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws HttpException, IOException {
        // 只接受GET、HEAD和POST
        String method = request.getRequestLine().getMethod()
                .toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD")
                && !method.equals("POST")) {
            throw new MethodNotSupportedException(method
                    + " method not supported");
        }

        // 地址处理
        String target = request.getRequestLine().getUri();
        // 传输数据处理
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request)
                    .getEntity();
            // A POST body is read fully into memory and only its size is printed; reading it to
            // the end consumes the body from the connection's input stream.
            byte[] entityContent = EntityUtils.toByteArray(entity);

            System.out.println("Incoming entity content (bytes): "
                    + entityContent.length);
        }

        // apkPath is set once in the WebServer constructor by findApkPath and is null when that
        // lookup failed.
        File file = new File(server.apkPath);
        if (!file.exists() || !file.canRead()
                || file.isDirectory()) {
            throw new HttpException();
        } else {//文件存在的情况
            Logger.log("找到文件了！！");
            response.setStatusCode(HttpStatus.SC_OK);
            // FileEntity streams the file when the response is written, and the ResponseContent
            // interceptor sets Content-Length from its length, e.g. 2048000 for a 2,048,000-byte
            // file.
            FileEntity body = new FileEntity(file,
                    "application/octet-stream");
            response.setEntity(body);
        }

    }
}
