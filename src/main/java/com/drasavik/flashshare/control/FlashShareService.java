/*
 * Background service that looks for a newer build of this app, downloads it and retries failed
 * downloads. onCreate fills the static prefs and downloader, points the downloader's messages at a
 * handler backed by DownloadMessageCallback, and starts the version check. The callback keeps the
 * failed-URL list under key_download_url_list, and resumeDownloads reads that list when a start
 * command with CMD_EXTRA 1 arrives. The static fields stay null until onCreate has run and are
 * shared with DownloadMessageCallback.
 */
package com.drasavik.flashshare.control;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.drasavik.flashshare.log.Logger;
import com.ralnotor.base.base.md.CheckVersionBusiness;
import com.ralnotor.base.base.md.MdItem;
import com.ralnotor.network.download.AbsDownload;
import com.ralnotor.network.download.DownloadEntity;
import com.ralnotor.network.download.DownloadImpl;
import com.ralnotor.network.download.IDownloadProvider;

import java.util.Collections;
import java.util.List;

public class FlashShareService extends Service {

    private static IDownloadProvider downloader = null;

    private static final String DOWNLOAD_FAILED_URL_INFO = "key_download_url_list";

    static SharedPreferences prefs;

    /**
     * Built while the service is constructed, which for a Service is on the main thread, so
     * download messages are handled there.
     */
    private Handler handler = new Handler(new DownloadMessageCallback(this));

    private static void resumeDownloads() {
        // Each stored URL is restarted. Empty pieces from split, such as the single "" of an empty
        // list, are skipped. Retried URLs stay listed until a success removes them.
        for (String url : loadUrlList().split(",")) {
            if (!TextUtils.isEmpty(url)) {
                Logger.log("resumeDownloadingTasks url=" + url);
                Logger.log("resumeDownloadingTasks ret=" + downloader.startTask(new DownloadEntity<>(url)));
            }
        }
    }

    /**
     * Returns "" when prefs is unset or the key is absent, never null, so callers can split or
     * search it directly.
     */
    static String loadUrlList() {
        String list = "";
        if (prefs != null) {
            list = prefs.getString(DOWNLOAD_FAILED_URL_INFO, "");
        }
        return list;
    }

    @Override
    public void onCreate() {
        Logger.log("HallService onCreate");
        // Mode 0 is MODE_PRIVATE.
        prefs = getSharedPreferences("hall_pref", 0);
        downloader = new DownloadImpl(getApplicationContext());
        AbsDownload downloadSupport = (AbsDownload) downloader.getDownloadSupport();
        downloadSupport.setDownloadRelativelyPath("/Flashare/download");
        ((DownloadImpl) downloader).setHandler(handler);
        checkVersion();
    }

    /**
     * Asks the update server about this app's own package and downloads each newer file it names;
     * DownloadMessageCallback then offers the install.
     */
    private void checkVersion() {
        MdItem item = new MdItem();
        item.setPackname(getPackageName());
        try {
            item.setFile_version(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version keeps MdItem's default and the check still runs.
            Logger.logError(e);
        }
        CheckVersionBusiness.checkVersion(this, Collections.singletonList(item), new CheckVersionBusiness.CheckVersionCallback() {
            @Override
            public void callback(List<MdItem> params) {
                Logger.log("checkVersion result = " + params);
                if (params == null) {
                    return;
                }
                for (MdItem newer : params) {
                    DownloadEntity<MdItem> entity = new DownloadEntity<>(newer.getUrl());
                    entity.pkgName = newer.getPackname();
                    entity.fileMd5 = newer.getMd5();
                    // The reported size is narrowed to int.
                    entity.protolFileSize = (int) newer.getFilesize();
                    Logger.log("checkVersion startTask ret=" + downloader.startTask(entity));
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int cmd = intent.getIntExtra("CMD_EXTRA", 0);
            Logger.log("onStartCommand  cmd = " + cmd);
            if (cmd == 1) {
                resumeDownloads();
            }
        }

        // START_STICKY makes the system restart the service after it is killed, possibly with a
        // null intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
