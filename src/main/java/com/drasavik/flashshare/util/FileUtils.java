/*
 * Static helpers for copying files, sizing folders, formatting sizes and durations, and reading
 * file metadata. getFileType turns a name's extension into an integer code, and loadThumbnail and
 * openFile both choose their behavior from that code. Thumbnails come from image decoding, video
 * frames, album art or an APK's icon. getApkLabel loads an archive's resources through reflection
 * on framework classes. The three comparators order FileEntry lists for display.
 */
package com.drasavik.flashshare.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.R;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.view.home.BasePage;
import com.drasavik.flashshare.view.home.FilePage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Comparator;

public final class FileUtils {

    public static final Comparator<FileEntry> TYPE_COMPARATOR = new TypeComparator();
    /**
     * NAME_COMPARATOR sorts case-insensitively ascending and DATE_COMPARATOR puts newer entries
     * first; both treat an entry whose key is null as equal to any other.
     */
    public static final Comparator<FileEntry> NAME_COMPARATOR = new NameComparator();
    public static final Comparator<FileEntry> DATE_COMPARATOR = new DateComparator();

    /**
     * Returns 0 after copying every byte and -1 on any exception, such as a missing source or an
     * unwritable destination; an existing destination is overwritten, and a failure mid-copy can
     * leave it partly written.
     */
    public static int copyFile(final String srcFileName, final String destFileName) {
        // Both streams are closed on every path, a failed read or write included.
        try (final InputStream in = new FileInputStream(srcFileName);
             final OutputStream out = new FileOutputStream(destFileName)) {

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop, and each pass writes only the
            // len bytes actually read, so the final short chunk is not padded.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }

            return 0;
        }
        catch (final Exception e) { return -1; }
    }

    /**
     * Sums file lengths recursively through subdirectories; listFiles returns null for a
     * non-directory or an I/O error, so such an entry adds 0 instead of throwing.
     */
    public static long getFolderSize(final File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) return size;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size += getFolderSize(files[i]);
            } else {
                size += files[i].length();
            }
        }
        return size;
    }

    /**
     * Returns null when the file is missing or its code from getFileType is not one of the four
     * handled here; "clip.MP4" maps to 14 and gets a micro-size video thumbnail.
     */
    public static Bitmap loadThumbnail(final Context context, final File file){
        Bitmap bitmap = null;

        if(file.exists()){
            switch (getFileType(file.getName())) {
                case 12:
                    bitmap = BasePage.decodeSampledFile(file.getAbsolutePath());
                    break;

                case 14:
                    bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                    break;

                case 13:
                    bitmap = BasePage.findAudioAlbumArt(context, file.getAbsolutePath());
                    break;

                case 11:
                    ApkInfo info = PackageUtils.parseApkInfo(context, file.getAbsolutePath());
                    if(info != null) bitmap = ((BitmapDrawable)info.icon).getBitmap();
                    break;
            }
        }
        return bitmap;
    }

    /**
     * Returns a new ARGB_8888 bitmap the same size as the input, with corners rounded at a
     * 15-pixel radius; the input is only read.
     */
    public static Bitmap makeRounded(Bitmap bitmapSquare) {
        Bitmap output = Bitmap.createBitmap(bitmapSquare.getWidth(),
                bitmapSquare.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmapSquare.getWidth(),
                bitmapSquare.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 15;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // The rounded rectangle drawn first acts as a mask: with SRC_IN the next drawBitmap keeps
        // source pixels only inside it, and the corners keep the transparency from drawARGB.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapSquare, rect, rect, paint);

        return output;
    }

    /**
     * Below 1000 bytes the raw count is shown; below 1,024,000 it is divided by 1024 for KB,
     * otherwise by 1024 twice for MB, with at most one decimal: 1500 gives 1.46 and so "1.5KB",
     * and 2097152 gives "2MB".
     */
    public static String formatSize(final long size) {
        final DecimalFormat dformat = new DecimalFormat("###.#");
        return size < 1000 ? size +"B" : size < 1024000 ? dformat.format(size / 1024f)+"KB" :  dformat.format(size / 1024f / 1024f)+"MB";
    }

    /**
     * Returns the archive's label text, trimmed and stripped of non-breaking spaces, or null when
     * the path is missing, lacks a case-insensitive .apk suffix, or has no label resource, or when
     * any step throws (the stack trace is printed).
     */
    public static String getApkLabel(final String archiveFilePath) {
        try {
            if (!new File(archiveFilePath).exists()) return null;
            if (!archiveFilePath.toLowerCase().endsWith(".apk")) return null;

            // Parse the archive and load its resources through hidden framework classes to resolve the label
            final Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
            final Constructor<?> packageParserConstructor = packageParserClass.getConstructor(String.class);
            final Object packageParserObject = packageParserConstructor.newInstance(archiveFilePath);
            final DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();

            final Method  method = packageParserClass.getDeclaredMethod("parsePackage",
                    File.class, String.class, DisplayMetrics.class, int.class);
            final Object  packageObject  = method.invoke(packageParserObject, new File(archiveFilePath), archiveFilePath, metrics, 0);

            final Field appInfoField = packageObject.getClass().getDeclaredField("applicationInfo");
            if (appInfoField == null) return null;
            if (appInfoField.get(packageObject) == null) return null;

            final ApplicationInfo info = (ApplicationInfo)appInfoField.get(packageObject);
            final Class<?> assetMagClass = Class.forName("android.content.res.AssetManager");
            final Object assetMag = assetMagClass.newInstance();
            final Method assetMagPathMethod = assetMagClass.getDeclaredMethod("addAssetPath", String.class);
            // addAssetPath points the new AssetManager at the archive, so the Resources built from
            // it resolve ids from the archive's own table under the device's current metrics and
            // configuration.
            assetMagPathMethod.invoke(assetMag, archiveFilePath);
            final Resources res = FlashShareApplication.getAppContext().getResources();

            final Constructor<Resources> resourceConstructor = Resources.class.getConstructor(assetMag.getClass(),
                    res.getDisplayMetrics().getClass(),
                    res.getConfiguration().getClass());
            final Resources apkResources = resourceConstructor.newInstance(assetMag,
                    res.getDisplayMetrics(),
                    res.getConfiguration());

            if (info != null) {
                // A labelRes of 0 means there is no label resource, so only a resource label is
                // ever returned here.
                if (info.labelRes != 0)
                    return ((String)apkResources.getText(info.labelRes)).trim().replaceAll("\u00A0","");
            }

            return null;
        }
        catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows a toast for a missing path; otherwise starts the Intent FilePage builds for the file's
     * type code, and does nothing if none is returned.
     */
    public static void openFile(final Context context, final String path) {
        final File file = new File(path);
        if(!file.exists()) Toast.makeText(context, R.string.str_file_no_find, Toast.LENGTH_SHORT).show();
        else {
            final Intent intent = FilePage.createIntent(path, FileUtils.getFileType(file.getName()));
            if(intent != null) context.startActivity(intent);
        }
    }

    public static int getFileType(final String fileName) {
        int type = 16;
        // The text after the last dot is lowercased; with no dot, lastIndexOf gives -1 and the
        // whole name is used: "photo.JPG" gives "jpg" and 12, "README" gives 16, and "a.tar.gz"
        // gives "gz" and 16.
        final String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) type = 13;
        else if (end.equals("3gp") || end.equals("mp4")) type = 14;
        else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) type = 12;
        else if (end.equals("txt") || end.equals("pdf") || end.equals("doc") || end.equals("docx")) type = 15;
        else if (end.equals("apk")) type = 11;
        return type;
    }

    /**
     * Whole seconds split into zero-padded minutes and seconds with no hour field, and leftover
     * milliseconds are dropped: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
     */
    public static String formatDuration(final long durationMs) {
        final long duration = durationMs / 1000L;
        final int m = (int) (duration / 60L);
        final int s = (int) (duration % 60L);
        return String.format("%02d", m) + ":" + String.format("%02d", s);
    }

    /**
     * Unlike getApkLabel, this suffix test is case-sensitive, so "App.APK" fails it; directories
     * fail the isFile test.
     */
    public static boolean isApkFile(final File file) {
        return file.isFile() && file.getName().endsWith(".apk");
    }
}
