/*
 * Runs one download on a pool thread, which must be an HttpThread, and turns the download
 * support's callbacks into entity updates and listener messages. run stores the current thread so
 * that interrupt can abort it. The anonymous listener copies progress into the entity and checks
 * the finished file. On failure or success it cancels and unlocks the task through the owner, then
 * destroys the owner once no registered task remains. The alive flag is set at construction and
 * cleared by interrupt and by each finishing path.
 */
package com.ralnotor.network.download;

import android.text.TextUtils;

import com.drasavik.flashshare.log.Logger;
import com.ralnotor.network.utils.FileMD5;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 下载任务,run方法执行
 */
final class DownRunnable implements Runnable {
    final DownloadImpl owner;
    DownloadEntity<?> downApp = null;
    /**
     * Cleared by interrupt and by every terminal callback, so isAlive() can report false while the
     * thread is still running.
     */
    final AtomicBoolean isAlive = new AtomicBoolean(false);
    /**
     * Set only when run begins, so before that isAlive() is false and interrupt has no thread to
     * abort.
     */
    private volatile HttpThread curThread = null;
    /**
     * The owner's cancelTask sets this before interrupting; a later onFail reads it to decide
     * whether to delete the download log for the url.
     */
    volatile boolean isDel = false;

    public DownRunnable(final DownloadImpl owner, DownloadEntity<?> entity) {
        this.owner = owner;
        this.downApp = entity;
        isAlive.set(true);
    }

    public final DownloadEntity<?> getDownloadObj() {
        return downApp;
    }

    /**
     * Aborts the HttpThread when it is not already interrupted, and marks the runnable dead either
     * way, even if run never started.
     */
    public final synchronized void interrupt() {
        if (curThread != null && !curThread.isInterrupted()) {
            curThread.abort();
        }
        isAlive.set(false);
    }

    /**
     * True only when the runnable has started, has not been interrupted through interrupt(), and
     * its thread's interrupt flag is clear.
     */
    public final boolean isAlive() {
        return isAlive.get() && curThread != null && !curThread.isInterrupted();
    }

    @Override
    public final void run() {
        // Requires the executor's thread factory to supply HttpThread instances; the thread is
        // kept so interrupt() can call abort on it.
        curThread = (HttpThread) Thread.currentThread();
        try {
            // The context carries the entity to the download support, alongside the url, declared
            // size, listener and extension.
            DownloadContext context = new DownloadContext();
            context.entity = this.downApp;
            owner.downloadSupport.download(downApp.url, downApp.filesize, new IDownloadListener() {

                @Override
                public void onFail(int errCode, Throwable ex) {
                    Logger.log("中断下载.." + errCode + "," + ex.getMessage());
                    downApp.err = new DownloadException(errCode, ex.getMessage());
                    // This also removes the task from the owner's id map, resets its throttle and
                    // sends a canceled message, so listeners see canceled before fail.
                    owner.cancelTaskAndUnlock(downApp);
                    // isDel is still true here only when an earlier cancelTask(download, true) had
                    // already removed this runnable from the map; otherwise the cancel just above
                    // has reset it to false.
                    if (isDel) {
                        owner.deleteDownloadLog(downApp.url);
                    }
                    isAlive.set(false);
                    owner.notifyListeners(IDownloadProvider.DHANDLER_FAIL, downApp);
                    // Zero registered tasks means the pool is shut down and the locks cleared; the
                    // next start builds a fresh pool.
                    if (owner.getRunTasks() == 0) {
                        owner.destroy();
                    }
                }

                /**
                 *
                 * @param totalBytes 文件总字节
                 * @param downloadedBytes 已下载字节
                 * @param currDownloadBytes 当前下载字节
                 * @param theTotalTime 下载总时间
                 * @param file 文件路径
                 */
                @Override
                public void onProcess(int totalBytes, int downloadedBytes, int
                        currDownloadBytes, long theTotalTime,
                        String file) {
                    // The support's reported total replaces the declared filesize, so the size
                    // check in onSuccess compares against the server's figure.
                    downApp.totalBytes = totalBytes;
                    if (downApp.filesize != totalBytes) {
                        downApp.filesize = totalBytes;
                    }
                    downApp.downloadedBytes = downloadedBytes;
                    downApp.currDownloadBytes = currDownloadBytes;
                    downApp.theTotalTime = theTotalTime;
                    downApp.file = file;
                    owner.notifyListeners(IDownloadProvider.DHANDLER_PROCESS, downApp);

                }

                @Override
                public void onStart(String position) {
                    downApp.position = position;
                    owner.notifyListeners(IDownloadProvider.DHANDLER_START, downApp);
                }

                @Override
                public void onSuccess(int filesize, String file) {
                    Logger.log("下载成功!" + file);
                    // Both the size and the downloaded count take the final size reported by the
                    // support.
                    downApp.filesize = downApp.downloadedBytes = filesize;
                    downApp.file = file;
                    File f = new File(file);
                    // Success needs the file to exist with exactly filesize bytes and, when an MD5
                    // is given, a case-insensitive hash match. A hash mismatch or a hashing error
                    // fails with 7 and a missing or wrong-sized file fails with 6.
                    if (f.exists() && f.length() == filesize) {
                        boolean md5Checked = true;
                        String fileMd5 = downApp.getFileMd5();
                        Logger.log("DownloadImpl onSuccess fileMd5 = " + fileMd5);
                        if (!TextUtils.isEmpty(fileMd5)) {
                            try {
                                String md5 = FileMD5.getFileMD5String(file);
                                Logger.log("DownloadImpl onSuccess md5 = " + md5 + ", fileMd5 = " + fileMd5);
                                if (!md5.equalsIgnoreCase(fileMd5)) {
                                    md5Checked = false;
                                    Logger.log("Exception " + "下载成功后检查本地文件md5失败 " + file);
                                    // onFail sends the fail message and already cancels, unlocks
                                    // and clears the alive flag, so returning here skips the
                                    // success tail.
                                    onFail(7, new Throwable());
                                    return;
                                } else {
                                    Logger.log("DownloadImpl onSuccess md5 equal");
                                }
                            } catch (Exception e) {
                                Logger.logError(e);
                                md5Checked = false;
                                onFail(7, e);
                                return;
                            }
                        }

                        if (md5Checked) {
                            owner.notifyListeners(IDownloadProvider.DHANDLER_SUCCESS, downApp);
                        }
                    } else {
                        Logger.log("Exception " + "下载成功后检查本地文件失败 " + file);
                        onFail(6, new Throwable());
                        return;
                    }
                    // A failure above has already cancelled and unlocked in onFail; after a success
                    // listeners see 2 followed by 4.
                    isAlive.set(false);
                    owner.cancelTaskAndUnlock(downApp);
                    // As in onFail, the owner tears down its pool and locks once this finished
                    // task was the last one registered.
                    if (owner.getRunTasks() == 0) {
                        owner.destroy();
                    }
                }
            }, this.downApp.extName, context);
        } catch (Exception e) {
            // Exceptions thrown out of download itself end like onFail, with error code 0, but the
            // download log is kept whatever isDel holds.
            Logger.log("Exception " + "中断下载,下载出现异常:" + e.getMessage());
            downApp.err = new DownloadException(0, e.getMessage());
            owner.cancelTaskAndUnlock(downApp);
            isAlive.set(false);
            owner.notifyListeners(IDownloadProvider.DHANDLER_FAIL, downApp);
            if (owner.getRunTasks() == 0) {
                owner.destroy();
            }
        }
    }
}
