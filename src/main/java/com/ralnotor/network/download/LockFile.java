/*
 * Marks ids as locked by keeping an empty file named after the id plus ".lock" in the app's files
 * directory, so a lock exists exactly when that file does. The isExist, lock and release methods
 * are synchronized on the instance and check existence before creating or deleting. The clear
 * method removes every ".lock" file in the directory at once, without that synchronization.
 */
package com.ralnotor.network.download;

import android.content.Context;

import com.ralnotor.network.utils.StringUtils;

import java.io.File;
import java.io.IOException;

class LockFile implements ILockFile {
    private static final String LOCK_FLAG = ".lock";
    private File lockFileDir = null;

    public LockFile(Context context) {
        this.lockFileDir = context.getFilesDir();
    }

    private String getLockFileName(String uniqueID) {
        return uniqueID + LOCK_FLAG;
    }

    @Override
    public void clear() {
        File[] files = lockFileDir.listFiles();
        // listFiles yields null when the directory can't be listed, leaving nothing to delete.
        if (files == null || files.length <= 0) {
            return;
        }
        for (File file : files) {
            if (file != null && file.getAbsolutePath().endsWith(LOCK_FLAG)) {
                try {
                    file.delete();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    @Override
    public synchronized boolean isExist(String uniqueID) {
        if (StringUtils.isBlank(uniqueID)) {
            return false;
        }
        File file = new File(lockFileDir, getLockFileName(uniqueID));
        return file.exists();
    }

    @Override
    public synchronized void lock(String uniqueID) {
        // Calling isExist here is allowed because both methods hold the same monitor, which Java
        // locks reentrantly.
        if (!isExist(uniqueID)) {
            File file = new File(lockFileDir, getLockFileName(uniqueID));
            try {
                // createNewFile returns false if the file already exists; that result is ignored.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void release(String uniqueID) {
        if (isExist(uniqueID)) {
            File file = new File(lockFileDir, getLockFileName(uniqueID));
            file.delete();
        }
    }
}
