/*
 * A process-wide singleton that sends a GET, or a POST with a JSON body, and returns the response
 * body as text. Both methods build a request and pass it to execute. execute takes a client from
 * ClientFactory.getClient and returns the body only when the status is 200. For any other status
 * or exception it logs the request URI and returns null. It shuts the client's connection manager
 * down after every request.
 */
package com.ralnotor.base.base.md;

import android.content.Context;

import com.drasavik.flashshare.log.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Plain GET and POST of text over ClientFactory's client. A failed request or a status other than
 * 200 gives null.
 */
public class HttpHelper {

    private static HttpHelper instance;
    private final Context context;

    private HttpHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is kept; the context argument of any later call is ignored.
     */
    public static synchronized HttpHelper getInstance(Context context) {
        if (instance == null) {
            instance = new HttpHelper(context);
        }
        return instance;
    }

    public String simpleGet(String url) {
        return execute(new HttpGet(url));
    }

    public String simplePost(String url, String jsonBody) {
        HttpPost post = new HttpPost(url);
        // The body is encoded as UTF-8, and the Content-Type header names the same charset.
        StringEntity entity = new StringEntity(jsonBody, "UTF-8");
        entity.setContentType("application/json; charset=UTF-8");
        post.setEntity(entity);
        return execute(post);
    }

    private String execute(HttpUriRequest request) {
        DefaultHttpClient client = ClientFactory.getClient(context);
        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // The body is read as UTF-8 whatever the status is. A response with no entity gives
            // null.
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status == 200) {
                return body;
            }
            Logger.error(request.getURI() + " status " + status);
        } catch (Exception e) {
            Logger.error(request.getURI() + " failed: " + e);
        } finally {
            // Because this is in finally, it runs after the return as well, so each client's
            // connections are closed once its one request is done.
            client.getConnectionManager().shutdown();
        }
        return null;
    }
}
