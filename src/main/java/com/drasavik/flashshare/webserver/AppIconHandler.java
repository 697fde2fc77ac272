/*
 * Serves app_icon.png from the app's folder on external storage as image/png; this is the file
 * that WebServer.copyIconsToSdcard copies there from the assets. Requests with methods other than
 * GET, HEAD or POST are rejected with MethodNotSupportedException, which HttpService answers with
 * 501.
 */
package com.drasavik.flashshare.webserver;

import android.os.Environment;

import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.util.AppConstants;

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

public final class AppIconHandler implements HttpRequestHandler {
    final WebServer server;

    public AppIconHandler(final WebServer server) {
        super();
        this.server = server;
    }


    public final void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws HttpException, IOException {
        Logger.log("图片");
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
            // Any POST body is read whole and only its byte count is printed; the content itself
            // is dropped.
            byte[] entityContent = EntityUtils.toByteArray(entity);

            System.out.println("Incoming entity content (bytes): "
                    + entityContent.length);
        }
        // The path is rebuilt on every request and must match the one copyIconsToSdcard writes to,
        // <external storage>/<APP_NAME>/app_icon.png; changing either side alone makes every
        // request for the icon fail.
        String strFilePath = Environment.getExternalStorageDirectory().getPath() + "/" + AppConstants.APP_NAME;
        String strFileName = strFilePath + "/app_icon.png";
        // The file exists only if the copy ran while external storage was mounted. HttpService
        // turns the HttpException for a missing file into an error response.
        File file = new File(strFileName);
        if (!file.exists()) {
            throw new HttpException();
        }

        response.setStatusCode(HttpStatus.SC_OK);
        // Content-Length comes from the file's current length through the ResponseContent
        // interceptor, and for HEAD HttpService sends only the headers.
        FileEntity body = new FileEntity(file,
                "image/png");
        response.setEntity(body);

    }
}
