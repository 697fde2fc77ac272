/*
 * Static, independent Android helpers. They load the icon of an APK archive, build the path of the
 * shared APK copy, turn an installed app's base.apk path into a readable file name, and record
 * analytics events through Countly. Event attributes are merged into the common info map from
 * HttpCommonUtil.
 */
package com.drasavik.flashshare.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.drasavik.flashshare.log.Logger;
import com.ralnotor.base.base.HttpCommonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import ly.count.android.api.Countly;

public final class AppUtils {
    private static int cachedValue = -1;
    private static boolean ready = false;
    public static boolean enabled = false;

    public static Drawable loadApkIcon(Context context, String path) {
        PackageManager manager = context.getPackageManager();
        PackageInfo packageInfo = manager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // An ApplicationInfo read from an archive has no source path; pointing both fields at
            // the file lets loadIcon read the icon from it.
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;

            try {
                return appInfo.loadIcon(manager);
            } catch (OutOfMemoryError e) {
                Log.e("ApkIconLoader", e.toString());
            }
        }

        return null;
    }

    public static String getShareApkPath() {
        String SDCARD_PATH;
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without external storage the path
        // is built under the system root directory instead.
        if (Environment.getExternalStorageState().equals("mounted")) {
            SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
        } else {
            SDCARD_PATH = Environment.getRootDirectory().toString();
        }

        return SDCARD_PATH + File.separatorChar + "FlaShare/share_flashare.apk";
    }

    public static String getApkDisplayName(File file) {
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();
        // For example, "/data/app/com.example-1/base.apk" becomes "/data/app/com.example-1.apk",
        // giving "com.example-1.apk". Any other file keeps its own name.
        if (filePath.endsWith("base.apk")) {
            filePath = filePath.replace("/base.apk", ".apk");
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }

        return fileName;
    }

    public static void recordAnalytics(Map<String, String> map, String key) {
        // Caller entries are put into the map returned by getCommonInfo and override same-named
        // keys; a null or empty value is stored as a single space.
        Map result = HttpCommonUtil.getInstance().getCommonInfo();
        if (map != null) {
            Iterator iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                if (TextUtils.isEmpty(map.get(s))) {
                    result.put(s, " ");
                } else {
                    result.put(s, map.get(s));
                }
            }
        }

        Logger.log("uploadLog key = " + key + ",map = " + result.toString());
        // Three keys pick a same-named event, and any other key is recorded as "flashShareStart".
        // key must not be null, since equals is called on it.
        if (key.equals("flashShareConnect")) {
            Countly.sharedInstance().recordEvent("flashShareConnect", result, 1);
        } else if (key.equals("flashShareFile")) {
            Countly.sharedInstance().recordEvent("flashShareFile", result, 1);
        } else if (key.equals("flashShareFeedback")) {
            Countly.sharedInstance().recordEvent("flashShareFeedback", result, 1);
        } else {
            Countly.sharedInstance().recordEvent("flashShareStart", result, 1);
        }
    }
}
