/*
 * Plain holder for an APK's label, package name, icon and version, filled by
 * PackageUtils.parseApkInfo.
 */
package com.drasavik.flashshare.util;

import android.graphics.drawable.Drawable;

public final class ApkInfo {
    public CharSequence label;
    public CharSequence packageName;
    public Drawable icon;
    public String versionName;
    public int versionCode;
}
