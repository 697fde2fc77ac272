/*
 * Answers requests for "/" with the download.htm page from the app's assets, decoded as UTF-8 and
 * sent back as text/html. GET, HEAD and POST are accepted; other methods throw
 * MethodNotSupportedException, which HttpService answers with 501. The page is read from the
 * assets again on each request, so nothing is kept between calls.
 */
package com.drasavik.flashshare.webserver;

import com.drasavik.flashshare.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public final class IndexPageHandler implements HttpRequestHandler {
    final WebServer server;

    public IndexPageHandler(final WebServer server) {
        super();
        this.server = server;
    }

    @SuppressWarnings("unused")
    public final void handle(
            final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws HttpException, IOException {
        Logger.log("html");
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
            byte[] entityContent = EntityUtils.toByteArray(entity);

            System.out.println("Incoming entity content (bytes): "
                    + entityContent.length);
        }

        // The buffer is sized from available() and filled by a single read call, and then the
        // stream is closed.
        InputStream in = server.context.getResources().getAssets().open("download.htm");
        int length = in.available();

        byte[] buffer = new byte[length];
        in.read(buffer);
        in.close();
        String result = EncodingUtils.getString(buffer, "UTF-8");
        // The whole page text goes to the log on every request.
        Logger.log(result);

        response.setStatusCode(HttpStatus.SC_OK);
        // This explicit header wins over the text/plain type that StringEntity carries, because
        // ResponseContent adds the entity's Content-Type only when the response has none set.
        response.setHeader("Content-Type", "text/html");
        // The text is encoded again as UTF-8, so Content-Length counts bytes, not characters: a
        // page of 100 ASCII characters plus one Chinese character is 103 bytes.
        StringEntity entity = new StringEntity(result, "UTF-8");
        response.setEntity(entity);

    }
}
