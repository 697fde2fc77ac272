/*
 * Keeps a per-url resume log as a .d file in the app's files directory, named from the formatted
 * url. The constructor deletes .d files whose modification time is 7 days or more away from now in
 * either direction. read returns a fresh LogEntity when the file is absent or unreadable, write
 * creates the file and saves only valid entries, and delete removes it. read, write and delete
 * synchronize on the instance.
 */
package com.ralnotor.network.download;

import android.content.Context;

import com.drasavik.flashshare.log.Logger;
import com.ralnotor.network.utils.StringUtils;

import java.io.File;
import java.io.IOException;

class DownloadLog implements IDownloadLog {
    private static final String TAG = "DownloadLog";
    private final File root;
    private static final String   LOG_FILE_EXTNAME = ".d";
    
    private Context context = null;
    public DownloadLog(Context context) {
        this.context = context;
        this.root = context.getFilesDir();
        clearHistoryLog();
    }
    
    /**
     * A creation error is only printed; the caller still passes the path on to TxtHelper.save.
     */
    private void attemptCreateFile(File f) {
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 清理7天前的历史日志
     */
    private void clearHistoryLog() {
        try {
            File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Directories, and files not ending in .d in any letter case, are skipped, so
                    // this cleanup deletes only log files.
                    if (file == null || !file.exists() || !file.isFile()) {
                        continue;
                    }
                    if (!StringUtils.endsWithIgnoreCase(file.getName(), LOG_FILE_EXTNAME)) {
                        continue;
                    }
                    if (!isCacheEffictive(file)) {
                        try{file.delete();}catch(Exception ex){}
                    }
                }
            }
        }catch(Exception ex){}
    }

    private File getLogFile(String url) {
        // A blank url yields no file.
        if (StringUtils.isBlank(url)) {
            return null;
        }
        String u = DownloadUtils.formatUrl(url);
        return new File(root, u + LOG_FILE_EXTNAME);
    }
    
    
    /**
     * 判断日志文件是否在7天有效期内
     * 
     * @param file
     */
    private boolean isCacheEffictive(File file) {
        boolean effictive = false;
        if (file != null && file.exists()) {
            final long current = System.currentTimeMillis();
            final long lastModified = file.lastModified();
            long diff = current - lastModified;
            // 604800000 ms is 7 days, and abs also expires files dated more than 7 days ahead.
            // Example: modified 8 days ago gives a diff of 691200000, which is not under the
            // limit, so the file is deleted.
            if (Math.abs(diff) < 604800000) {
                effictive = true;
            }
        }
        return effictive;
    }
    
    /**
     * 删除文件日志
     * @param url
     */
    @Override
    public synchronized void delete(String url){
        // A blank url or an absent file does nothing.
        File file=getLogFile(url);
        if (file != null) {
            try {
                if (file.exists()) {
                    file.delete();
                    Logger.log("已删除下载日志!"+url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized LogEntity read(String url){
        String u = DownloadUtils.formatUrl(url);
        File file = getLogFile(u);
        LogEntity log = null;
        if (!file.exists()) {
            // The fresh entity is built from the formatted url, not the raw one.
            log = new LogEntity(u);
        } else {
            try {
                log = TxtHelper.read(file);
            } catch (Exception e) {
                e.printStackTrace();
                log = new LogEntity(u);
            }
        }
        return log;
    }

    @Override
    public synchronized void write(LogEntity log) throws IOException{
        // Invalid entries return without creating a file.
        if(!log.isValid()) return;
        File file = getLogFile(log.url);
        attemptCreateFile(file);
        TxtHelper.save(file, log);
    }
}
