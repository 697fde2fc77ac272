/*
 * Sends the given MdItem list to a check-version endpoint on a background task and passes the
 * server's reply list to a callback. The list is wrapped in an MdDTO, serialized by JsonUtil,
 * posted through ParserJsonUtil and parsed back into an MdDTO. The same body is then posted to a
 * log endpoint, and that reply is discarded.
 */
package com.ralnotor.base.base.md;

import android.content.Context;

import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.log.RemoteConfig;
import com.drasavik.flashshare.util.BackgroundTasks;
import com.ralnotor.base.base.HttpCommonUtil;
import com.ralnotor.network.utils.JsonUtil;

import java.util.List;

public class CheckVersionBusiness {

    /**
     * Read once at class load from RemoteConfig under the playApp group; the literal is the
     * fallback when no value is configured.
     */
    static final String url = RemoteConfig.getInstance().getString("playApp","newmd", "https://androidmd.sample-host.example/android/check_version");
    static final String urlLog_req = RemoteConfig.getInstance().getString("playApp","newmdlogreq", "http://log.androidmd.sample-host.example/android_md_log/req");
    private static final String urlLog_down = RemoteConfig.getInstance().getString("playApp","newmdlogdown","http://log.androidmd.sample-host.example/android_md_log/down");

    public interface CheckVersionCallback {

        void callback(List<MdItem> params);
    }

    /**
     * Returns at once; the callback runs later on the background thread, not on the caller's
     * thread.
     */
    public static void checkVersion(final Context context, final List<MdItem> list, final CheckVersionCallback callback) {
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                HttpCommonUtil.getInstance().init(context);
                ParserJsonUtil util = new ParserJsonUtil(context);
                MdDTO md = null;
                try {
                    MdDTO dto = new MdDTO();
                    dto.setParams(list);
                    String body = JsonUtil.toJson(dto);
                    Logger.log(url + " 请求md更新 , body = " + body);
                    md = util.post(url, body, MdDTO.class);
                    //同样的请求再发往日志地址
                    util.post(urlLog_req, body, MdDTO.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The callback gets null when the check post throws or yields no parsed reply; a
                // null callback is skipped.
                if (callback != null) {
                    callback.callback(md == null ? null : md.getParams());
                }
            }
        });
    }
}
