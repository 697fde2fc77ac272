/*
 * Handles the download messages that reach FlashShareService's handler. It keeps a comma-separated
 * list of failed URLs in the service's shared preferences, and a later connectivity change retries
 * them. A failure appends the URL once. A success removes the URL and, when the file belongs to
 * this app's own package, opens the system installer at most once per day. Start and progress
 * messages are only logged.
 */
package com.drasavik.flashshare.control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.util.DateUtils;
import com.ralnotor.network.download.DownloadEntity;
import com.ralnotor.network.download.IDownloadProvider;

import java.io.File;
import java.util.regex.Pattern;

final class DownloadMessageCallback implements Handler.Callback {
    final FlashShareService service;

    DownloadMessageCallback(FlashShareService service) {
        this.service = service;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean handleMessage(Message msg) {
        DownloadEntity entity;
        switch (msg.what) {
            case IDownloadProvider.DHANDLER_FAIL:
                Logger.log("DHANDLER_FAIL");
                entity = (DownloadEntity) msg.obj;
                String url = entity.getUrl();
                boolean needUpdate = false;
                // prefs is assigned in FlashShareService.onCreate. While it is null, failures are
                // neither recorded nor removed.
                if (FlashShareService.prefs != null) {
                    String fails = FlashShareService.loadUrlList();
                    if (!fails.contains(url)) {
                        StringBuilder newFails = new StringBuilder(fails);
                        // A comma goes only between entries. An empty list plus "a" gives "a", and
                        // "a" plus "b" gives "a,b".
                        if (!TextUtils.isEmpty(fails)) {
                            newFails.append(",");
                        }
                        newFails.append(url);
                        fails = newFails.toString();
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        SharedPreferences.Editor editor = FlashShareService.prefs.edit();
                        editor.putString("key_download_url_list", fails);
                        // commit writes synchronously on the handler's thread before the next
                        // message is handled.
                        editor.commit();
                    }
                }
                break;
            case IDownloadProvider.DHANDLER_START:
                Logger.log("DHANDLER_START");
                break;
            case IDownloadProvider.DHANDLER_PROCESS:
                entity = (DownloadEntity) msg.obj;
                Log.i("HALL", "onDownloadProcess url = " + entity.getUrl() + " totalSize = "
                        + entity.getTotalBytes() + " downloadedSize = "
                        + entity.getDownloadedlBytes());
                break;
            case IDownloadProvider.DHANDLER_SUCCESS:
                Logger.log("DHANDLER_SUCCESS");
                entity = (DownloadEntity) msg.obj;
                url = entity.getUrl();
                if (FlashShareService.prefs != null) {
                    String fails = FlashShareService.loadUrlList();
                    // Removal keeps the comma layout. For "u", the whole list becomes empty. For
                    // "u,v", "u," is cut. For "v,u", ",u" is cut. Pattern.quote makes dots and
                    // other regex characters in the URL match literally.
                    if (fails.contains(url)) {
                        if (fails.equals(url)) {
                            fails = fails.replaceFirst(Pattern.quote(url), "");
                        } else if (fails.startsWith(url)) {
                            fails = fails.replaceFirst(Pattern.quote(url + ","), "");
                        } else {
                            fails = fails.replaceFirst(Pattern.quote("," + url), "");
                        }

                        SharedPreferences.Editor editor = FlashShareService.prefs.edit();
                        editor.putString("key_download_url_list", fails);
                        editor.commit();
                    }
                }

                String apkPath = entity.getFile();
                Logger.log("onDownloadSuccess apkPath=" + apkPath);


                // Only an update of this app triggers the install prompt. Downloads for other
                // packages are only logged.
                if (entity.getPkgName() != null  && entity.getPkgName().equals(this.service.getPackageName())) {
                    SharedPreferences sp = this.service.getSharedPreferences("share", 0);
                    String lastRunDate = sp.getString("runDate", "");
                    SharedPreferences.Editor editor = sp.edit();
                    boolean canPrompt = false;
                    // The first ten characters of the current time serve as the day key and are
                    // compared with the stored runDate.
                    String today = DateUtils.getCurrentTime().substring(0, 10);

                    // prompt the install at most once per day
                    if (!lastRunDate.equals(today)) {
                        // The day is stored before the file is checked, so a missing file still
                        // uses up that day's prompt.
                        editor.putString("runDate", today);
                        editor.commit();
                        canPrompt = true;
                    }

                    if (canPrompt) {
                        File apkFile = new File(apkPath);
                        if (apkFile.exists()) {
                            Intent intent = new Intent("android.intent.action.VIEW");
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a Service context rather than an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.parse("file://" + apkFile.getAbsolutePath()),
                                    "application/vnd.android.package-archive");
                            this.service.startActivity(intent);
                        }
                    }
                } else {
                    Logger.log("\u5f53\u524d\u4e0b\u8f7d\u7684apk\u4e0d\u662f\u81ea\u5df1, return");
                }

                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }
}
