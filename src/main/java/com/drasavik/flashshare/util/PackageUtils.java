/*
 * Works with APK files on storage. It builds an intent that either installs an APK whose package
 * is not installed with activities, or launches the installed app's launcher activity. It also
 * reads an APK's label, icon and version without installing it, reflectively through the
 * framework's PackageParser and AssetManager to get a Resources for the archive; the version comes
 * from PackageManager. Failures give null rather than exceptions.
 */
package com.drasavik.flashshare.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PackageUtils {
    /**
     * Returns null when the package counts as installed but the archive cannot be parsed again or
     * has no launcher activity.
     */
    public static Intent createOpenIntent(Context context, String apkPath) {
        Intent intent;
        if (!isInstalled(context, apkPath)) {
            intent = new Intent("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The install intent points a file URI at the archive with the APK MIME type.
            intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        } else {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pkgInfo = getApkPackageInfo(packageManager, apkPath);
            if (pkgInfo == null) {
                intent = null;
            } else {
                Intent launcherQuery = new Intent();
                launcherQuery.setAction("android.intent.action.MAIN");
                launcherQuery.addCategory("android.intent.category.LAUNCHER");
                launcherQuery.setPackage(pkgInfo.packageName);
                ResolveInfo resolveInfo = packageManager.resolveActivity(launcherQuery, 0);
                if (resolveInfo == null) {
                    // No launcher activity: nothing to open.
                    intent = null;
                } else {
                    intent = new Intent("android.intent.action.MAIN");
                    intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setFlags(270532608);
                }
            }
        }

        return intent;
    }

    private static PackageInfo getApkPackageInfo(PackageManager manager, String apkPath) {
        // A null manager or path gives null instead of calling getPackageArchiveInfo.
        return manager != null && apkPath != null ? manager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES) : null;
    }

    /**
     * Returns null for a null path, a missing file, or any step that throws before the ApkInfo is
     * created. A failure after that point returns the partly filled item.
     */
    public static ApkInfo parseApkInfo(Context context, String apkFilePath) {
        ApkInfo result = null;

        if (apkFilePath == null) {
            return null;
        }

        if(!new File(apkFilePath).exists()){
            return null;
        }

        try {

            String PATH_PackageParser = "android.content.pm.PackageParser";
            String PATH_AssetManager = "android.content.res.AssetManager";

            Object pkgParserPkg;
            Class<?> pkgParserCls;

            pkgParserCls = Class.forName(PATH_PackageParser);

            Object[] typeArgs;
            Class<?>[] paramTypes;

            typeArgs = new Object[] { apkFilePath };
            paramTypes = new Class<?>[] { String.class };

            // If the platform's PackageParser has no public constructor taking a String,
            // getConstructor throws and the method returns null.
            Constructor<?> pkgParserCt = pkgParserCls
                    .getConstructor(paramTypes);
            Object pkgParser = pkgParserCt.newInstance(typeArgs);

            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();

            typeArgs = new Object[] { new File(apkFilePath), apkFilePath,
                    metrics, 0 };
            paramTypes = new Class<?>[] { File.class, String.class,
                    DisplayMetrics.class, Integer.TYPE };

            Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod(
                    "parsePackage", paramTypes);

            // parsePackage is called with flags 0, and the applicationInfo field is then read from
            // the object it returns.
            pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser, typeArgs);

            Field appInfoFld = pkgParserPkg.getClass().getDeclaredField(
                    "applicationInfo");

            ApplicationInfo info = (ApplicationInfo) appInfoFld.get(pkgParserPkg);

            // A new AssetManager with the APK added as an asset path lets a Resources built on it
            // resolve the archive's own resource ids.
            Object assetMag = null;
            Class<?> assetMagCls = Class.forName(PATH_AssetManager);
            Constructor<?> assetMagCt =  assetMagCls.getConstructor((Class[])null);
            assetMag = assetMagCt.newInstance((Object[])null);
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
                    "addAssetPath", String.class);
            assetMag_addAssetPathMtd.invoke(assetMag, apkFilePath);
            Resources appResources = context.getResources();
            typeArgs = new Object[3];
            typeArgs[0] = assetMag;
            typeArgs[1] = appResources.getDisplayMetrics();
            typeArgs[2] = appResources.getConfiguration();
            // The constructor is looked up by the runtime classes of the three arguments, and it
            // reuses the app's display metrics and configuration so text and icons resolve for the
            // current screen and locale.
            Resources apkResources = Resources.class.getConstructor(
                    assetMag.getClass(), appResources.getDisplayMetrics().getClass(),
                    appResources.getConfiguration().getClass()).newInstance(typeArgs);


            ApkInfo item = new ApkInfo();
            result = item;
            // Label order is the localized resource text (NotFoundException ignored), then
            // nonLocalizedLabel, then the package name. For example, labelRes 0 with a null
            // nonLocalizedLabel gives the package name.
            if (info.labelRes != 0) {
                try {
                    item.label = apkResources
                            .getText(info.labelRes);
                } catch (Resources.NotFoundException e) {}
            }
            if (item.label == null) {
                item.label = (info.nonLocalizedLabel != null) ? info.nonLocalizedLabel
                        : info.packageName;
            }
            item.packageName = info.packageName;
            if (info.icon != 0) {
                // A missing icon resource throws to the outer catch, so the returned item then has
                // no icon or version.
                item.icon = apkResources.getDrawable(info.icon);
            }
            PackageManager packageManager = context.getPackageManager();
            // If this returns null, the NullPointerException lands in the outer catch and the
            // version fields stay null and 0.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFilePath, 0);
            item.versionName = packageInfo.versionName;
            item.versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts as installed only when the package is found and lists at least one activity. A
     * missing package logs NameNotFoundException and gives false, so such archives get the install
     * intent.
     */
    private static boolean isInstalled(Context context, String apkPath) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo apkInfo = getApkPackageInfo(packageManager, apkPath);
        if (apkInfo != null) {
            PackageInfo installedInfo = null;

            try {
                installedInfo = packageManager.getPackageInfo(apkInfo.packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (installedInfo != null && installedInfo.activities != null && installedInfo.activities.length > 0) {
                return true;
            }
        }

        return false;
    }
}
