/*
 * Fetches text over HTTP through HttpHelper and turns it into an object of the requested class
 * with JsonUtil. Both methods return null when the response is empty or parsing throws, and they
 * print the exception instead of passing it on.
 */
package com.ralnotor.base.base.md;

import android.content.Context;

import com.drasavik.flashshare.log.Logger;
import com.ralnotor.network.utils.JsonUtil;
import com.ralnotor.network.utils.StringUtils;

public class ParserJsonUtil {

    private HttpHelper http;

    public ParserJsonUtil(Context context) {

        http = HttpHelper.getInstance(context);
    }

    public <T> T get(String url , Class<T> cl) {
        String json = http.simpleGet(url);
        T t = null;
        try {
            // An empty response returns null without any parsing.
            if (StringUtils.isEmpty(json)){
                return t;
            }
            t = JsonUtil.fromJson(json, cl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    public <T> T post(String url , String body , Class<T> cl) {
        String json = http.simplePost(url, body);
        T t = null;
        try {
            // The raw response is logged before the empty check, so empty replies are logged too.
            Logger.log(url + "返回结果为:" + json);
            if (StringUtils.isEmpty(json)){
                return t;
            }

            t = JsonUtil.fromJson(json, cl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

}
