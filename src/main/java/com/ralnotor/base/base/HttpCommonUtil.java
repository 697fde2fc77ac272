/*
 * Keeps the application context and supplies the device fields that the requests send: model,
 * brand, API level and locale. resetVersionKey keeps a copy of a package file at
 * AppUtils.getShareApkPath(). It copies only when that copy is missing, has a different length or
 * is older than the source.
 */
package com.ralnotor.base.base;

import android.content.Context;
import android.os.Build;

import com.drasavik.flashshare.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device facts shared by the analytics events and the update requests.
 */
public final class HttpCommonUtil {

    private static HttpCommonUtil instance;
    private Context context;

    public static synchronized HttpCommonUtil getInstance() {
        // The instance is created lazily, and the method is synchronized so that two threads
        // calling it at once cannot create two instances.
        if (instance == null) instance = new HttpCommonUtil();
        return instance;
    }

    public void init(final Context context) {
        // Storing the application context means this process-wide singleton holds no reference to
        // the activity that passed its context in.
        this.context = context.getApplicationContext();
    }

    public Map<String, String> getCommonInfo() {
        Map<String, String> info = new HashMap<String, String>();
        info.put("hstype", getHstype());
        info.put("brand", Build.BRAND);
        info.put("os", String.valueOf(Build.VERSION.SDK_INT));
        // Locale.toString gives the language and the country joined by an underscore, for example
        // "en_US".
        info.put("lang", Locale.getDefault().toString());
        return info;
    }

    public String getHstype() {
        return Build.MODEL;
    }

    /**
     * Copies the installed package to AppUtils.getShareApkPath() when that copy is missing or
     * stale; true once the share copy is there.
     */
    public boolean resetVersionKey(final String apkPath) {
        File source = new File(apkPath);
        File target = new File(AppUtils.getShareApkPath());
        // If the source has changed since the last copy, its lastModified is newer than the
        // target's, so the check fails and a fresh copy is made.
        if (target.isFile() && target.length() == source.length()
                && target.lastModified() >= source.lastModified()) return true;
        // The parent folders are created first so that FileOutputStream can open the target.
        target.getParentFile().mkdirs();
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            try {
                // Copies in 8 KB chunks. read returns -1 at the end of the file, and only the n
                // bytes actually read are written.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception e) {
            // Any failure, whether opening, reading or writing, deletes the target so that no
            // partly written file stays at the share path.
            target.delete();
            return false;
        }
        return true;
    }
}
