/*
 * Manages concurrent downloads. startTask checks and locks a task, wraps it in a DownRunnable
 * keyed by id and submits it to a lazily built pool whose size is the concurrency limit. A task
 * whose extension is listed in priorityFileNames can grow a full pool by one, and a later ordinary
 * start shrinks it back once no priority task remains. Every state change is posted as a Message
 * to Handlers kept in a static list shared by all instances. cancelTask, removeTask and the
 * runnable's callbacks keep the id map, file locks and click throttle in step, and destroy tears
 * everything down.
 */
package com.ralnotor.network.download;

import android.content.Context;
import android.os.Handler;

import com.drasavik.flashshare.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载任务管理类
 */
public class DownloadImpl implements IDownloadProvider {

    /**
     * 下载回调处理器
     */
    private final static List<Handler> handlers = new ArrayList<Handler>();
    private static final String TAG = "DownloadImpl";
    /**
     * Compared case-insensitively with an entity's extName; only these extensions can enlarge the
     * pool.
     */
    private final String[] priorityFileNames = {".mrp"};
    IDownload downloadSupport = null;
    /**
     * Registered tasks by id, whether running or queued; its size is getRunTasks, and removeTask
     * drops an entry.
     */
    private ConcurrentMap<String, DownRunnable> downs = null;
    /**
     * Entities taken off the queue by the last adjustmentTasks call, priority ones first; each
     * call clears it, and isPendingTask and removePendingTask read and edit it.
     */
    private List<DownloadEntity<?>> restartInfoList = null;
    private ThreadExecutor executor = null;
    /**
     * Pool size used when the executor is built; setAtMax alone does not resize a pool that
     * already exists.
     */
    private int atMax = 4;
    /**
     * How many threads priority starts have added above the normal size; set back to zero when the
     * pool is shrunk.
     */
    private AtomicInteger priorityThreads = new AtomicInteger(0);
    private ClickControlListener clickControl;
    /**
     * Per-id locks, taken in startTask and released on cancel or when a run ends; the constructor
     * and destroy clear them.
     */
    private ILockFile lockFile = null;

    public DownloadImpl(final Context context) {
        if (context == null) {
            throw new RuntimeException("context不能为空!");
        }
        downs = new ConcurrentHashMap<String, DownRunnable>();
        restartInfoList = new ArrayList<DownloadEntity<?>>();
        this.downloadSupport = new DownloadSupport(context);
        lockFile = new LockFile(context);
        // Starts from an empty lock set, so no id is refused because of an old lock.
        lockFile.clear();
        clickControl = new ClickControlImpl(this);
    }

    /**
     * 调整线程池大小，返回从等待队列中移出的任务
     *
     * @param poolSize
     */
    private List<Runnable> adjustment(int poolSize) {
        List<Runnable> list = null;
        // A non-positive size changes nothing and returns null; otherwise the core size is set
        // before the maximum, and the list holds the runs the executor gave back.
        if (poolSize > 0) {
            executor = getThreadExecutor();
            list = executor.setCorePoolSize(poolSize);
            executor.setMaximumPoolSize(poolSize);
            Logger.log("调整池中线程数大小为[" + executor.getCorePoolSize() + "],list:" + list);
        }
        return list;
    }

    /**
     * 取消下载任务并释放文件锁
     *
     * @param download : 下载对象
     */
    final synchronized void cancelTaskAndUnlock(DownloadEntity<?> download) {
        // cancelTask releases the lock only when no live runnable exists; releasing here as well
        // frees it when a run finishes.
        cancelTask(download, false);
        lockFile.release(download.id);
    }

    private ThreadExecutor getThreadExecutor() {
        // Built on first use with atMax for both core and maximum size; destroy nulls the field,
        // so the next call builds a new pool.
        if (this.executor == null) {
            synchronized (this) {
                if (this.executor == null) {
                    this.executor = new ThreadExecutor(this.atMax, this.atMax, 60L, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(), new HttpThreadFactory(3), null);
                }
            }
        }
        return this.executor;
    }

    /**
     * 是否是高优先级
     *
     * @param extName
     */
    private boolean isPriority(String extName) {
        boolean isPriority = false;
        for (String priorityName : priorityFileNames) {
            if (priorityName.equalsIgnoreCase(extName)) {
                isPriority = true;
                break;
            }
        }
        return isPriority;
    }

    /**
     * 是否有优先任务
     */
    private boolean isPriorityTaskInTasks() {
        boolean isPriority = false;
        List<DownloadEntity<?>> list = getDownloadTasks();
        for (DownloadEntity<?> download : list) {
            if (isPriority(download.extName)) {
                isPriority = true;
                break;
            }
        }
        return isPriority;
    }

    /**
     * 通知
     *
     * @param msgType
     * @param down
     */
    final void notifyListeners(byte msgType, DownloadEntity<?> down) {
        // Each handler gets its own Message, with the type as what and the entity as obj, sent
        // while the list lock is held.
        synchronized (DownloadImpl.handlers) {
            for (Handler handler : handlers) {
                handler.obtainMessage(msgType, down).sendToTarget();
            }
        }
    }

    /**
     * 注册下载回调处理器
     *
     * @param handler
     */
    public final static void regeditDownloadHandler(Handler handler) {
        if (handler != null) {
            synchronized (handlers) {
                // Duplicates are ignored, so a handler receives each message once.
                if (!handlers.contains(handler))
                    handlers.add(handler);
            }
        }
    }

    /**
     * 移除下载任务
     *
     * @param id
     */
    private synchronized void removeTask(String id) {
        DownRunnable run = downs.remove(id);
        Logger.log("Exception " + "已移除下载任务，id:" + id + ",downRun:" + run);

        if (run != null) {
            try {
                // Also asks the executor to drop the runnable, ignoring any exception from that.
                getThreadExecutor().remove(run);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 移除所有下载处理器（PluginDownloadHandler 除外）
     */
    public final static void unregeditAllHandler() {
        synchronized (handlers) {
            Iterator<Handler> it = handlers.iterator();
            while (it.hasNext()) {
                // PluginDownloadHandler instances stay registered here; only
                // unregeditDownloadHandler removes them.
                if(it.next() instanceof PluginDownloadHandler) {
                    Logger.log("特殊handler，不能在此remove");
                    continue;
                }
                Logger.log("移除handler");
                it.remove();
            }
        }
    }

    /**
     * 移除下载处理器
     */
    public final static void unregeditDownloadHandler(Handler handler) {
        if (handler != null) {
            synchronized (handlers) {
                handlers.remove(handler);
            }
        }
    }

    /**
     * 调整任务，返回受影响的任务
     *
     * @param poolSize
     */
    @Override
    public synchronized List<DownloadEntity<?>> adjustmentTasks(int poolSize) {
        if (poolSize <= 0) {
            throw new RuntimeException("无效的参数!");
        }
        // Asking for the current size changes nothing and returns the cleared, empty list.
        if (poolSize == getDownloadAtMax()) {
            restartInfoList.clear();
            return restartInfoList;
        }
        List<Runnable> list = adjustment(poolSize);
        // atMax follows the new size, so a pool rebuilt after destroy uses it too.
        this.atMax = poolSize;
        restartInfoList.clear();
        if (list != null && list.size() > 0) {
            for (Runnable runP : list) {
                DownRunnable run = (DownRunnable) runP;
                DownloadEntity<?> info = run.getDownloadObj();
                // Each run handed back by the resize is interrupted and its entity kept for a
                // restart, with .mrp entities placed at the front.
                run.interrupt();
                if (isPriority(info.extName)) {
                    restartInfoList.add(0, info);
                } else {
                    restartInfoList.add(info);
                }
            }
            list.clear();
        }
        return restartInfoList;

    }

    /**
     * 取消正在下载的任务
     *
     * @param download : 下载实体对象
     */
    @Override
    public synchronized boolean cancelTask(DownloadEntity<?> download) {
        return cancelTask(download, false);
    }

    @Override
    public synchronized boolean cancelTask(DownloadEntity<?> download, boolean isDel) {
        if (null == download) {
            return false;
        }
        // Resetting the throttle lets the same id start again at once after a cancel.
        clickControl.reset(download.id);
        DownRunnable run = downs.get(download.id);
        if (run != null) {

            // Recorded before any interrupt, so the onFail that may follow knows whether to delete
            // the download log.
            run.isDel = isDel;
        }
        String url = download.url;
        // A live runnable is only aborted here, and its lock is left held; in every other case the
        // lock is released at once.
        if (run != null && run.isAlive()) {
            run.interrupt();
        } else {
            lockFile.release(download.id);
        }
        removeTask(download.id);
        // With isDel, the saved log for the url and the downloaded file are both deleted; a failed
        // file delete is ignored.
        if (isDel) {
            ((AbsDownload) downloadSupport).getDownloadLog().delete(url);
            if (download.file != null) {
                try {
                    new File(download.file).delete();
                } catch (Exception e) {
                }
            }
        }
        // The canceled message is sent even when no task was registered under the id.
        notifyListeners(DHANDLER_CANCELED, download);
        return true;
    }

    /**
     * 取消正在下载的任务
     *
     * @param id : 下载id
     */
    @Override
    public synchronized boolean cancelTask(String id) {
        // Only the id is used, since with isDel false the url and file are never read; listeners
        // receive this bare entity.
        DownloadEntity<?> info = new DownloadEntity<Object>();
        info.id = id;
        return cancelTask(info, false);
    }

    @Override
    public void deleteDownloadLog(DownloadEntity<?> download) {
        deleteDownloadLog(download.url);
    }

    /**
     * 删除下载日志
     *
     * @param url
     */
    @Override
    public void deleteDownloadLog(String url) {
        ((AbsDownload) downloadSupport).getDownloadLog().delete(url);
    }

    /**
     * 清理下载任务
     */
    @Override
    public synchronized void destroy() {
        // cancelTask removes entries while this loop runs; the ConcurrentHashMap iterator
        // tolerates that without throwing.
        for (Map.Entry<String, DownRunnable> entry : downs.entrySet()) {
            cancelTask(entry.getKey());
        }
        try {
            if (executor != null && !executor.isShutdown()) {
                // shutdownNow interrupts the pool's threads; any error is ignored, and the field
                // is nulled so a later start builds a new pool.
                executor.shutdownNow();
            }
        } catch (Exception e) {
        }
        executor = null;
        downs.clear();
        lockFile.clear();
    }

    /**
     * 是否存在这个下载任务
     *
     * @param download
     */
    @Override
    public boolean existTask(DownloadEntity<?> download) {
        if (null == download) {
            return false;
        }
        return downs.containsKey(download.id);
    }

    /**
     * 最大允许数下载任务数
     */
    @Override
    public int getDownloadAtMax() {
        // getThreadExecutor builds the pool when none exists, so this reports the live core size
        // and can create a pool as a side effect.
        ThreadExecutor executor = getThreadExecutor();
        if (executor == null) {
            return 0;
        }
        return executor.getCorePoolSize();
    }

    /**
     * 获取下载provider
     */
    @Override
    public IDownload getDownloadSupport() {
        return downloadSupport;
    }

    /**
     * 获取正在下载的队列
     */
    @Override
    public List<DownloadEntity<?>> getDownloadTasks() {
        // A snapshot copy; later changes to the map do not show up in it.
        List<DownloadEntity<?>> list = new ArrayList<DownloadEntity<?>>();
        for (Map.Entry<String, DownRunnable> entry : downs.entrySet()) {
            list.add(entry.getValue().getDownloadObj());
        }
        return list;
    }

    /**
     * 获取正在下载中的任务对象
     *
     * @param url
     */
    @Override
    public DownloadEntity<?> getDownloadTasksByUrl(final String url) {
        for (Map.Entry<String, DownRunnable> entry : downs.entrySet()) {
            DownloadEntity<?> download = entry.getValue().getDownloadObj();
            // A linear scan that returns the first entity whose url equals the argument, in map
            // order, or null.
            if (download.getUrl() != null && download.getUrl().equals(url)) {
                return download;
            }
        }
        return null;
    }

    /**
     * 获取正在下载的任务数
     */
    @Override
    public int getRunTasks() {
        return downs.size();
    }

    /**
     * 正在下载，任务是否活着
     *
     * @param download
     */
    @Override
    public synchronized boolean isAlive(DownloadEntity<?> download) {
        if (null == download) {
            return false;
        }
        DownRunnable run = downs.get(download.id);
        Logger.log("下载任务isAlive,id:" + download.id + ",downRun:" + run);
        // False for ids never started and for runnables that have not yet reached run.
        return run != null && run.isAlive();
    }

    @Override
    public boolean isPendingTask(DownloadEntity<?> download) {
        if (null == download) {
            return false;
        }
        // Matching relies on the list's contains, and so on DownloadEntity.equals.
        return this.restartInfoList.contains(download);
    }

    /**
     * 是否没有正在执行或等待的下载任务
     */
    @Override
    public boolean isTaskEmpty() {
        // Like getDownloadAtMax, this builds a pool when none exists; a new idle pool then reports
        // empty.
        ThreadExecutor executor = getThreadExecutor();
        if (executor == null) {
            return true;
        }
        // Only the executor's queue and busy threads count; ids still in the map are not checked.
        if (executor != null && executor.getQueue().size() == 0 && executor.getActiveCount() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 移除等待下载的任务
     *
     * @param download
     */
    @Override
    public void removePendingTask(DownloadEntity<?> download) {
        if (download == null) {
            return;
        }
        restartInfoList.remove(download);
    }

    /**
     * 最大允许数下载任务数
     *
     * @param atMax
     */
    @Override
    public void setAtMax(int atMax) {
        // Only a pool built after this call uses the value; an existing pool keeps its size until
        // adjustmentTasks.
        if (atMax <= 0) {
            throw new RuntimeException("无效的参数!");
        }
        this.atMax = atMax;
    }

    @Deprecated
    public void setHandler(Handler handler) {
        // A null handler is only logged; regeditDownloadHandler then ignores it.
        if (handler == null) {
            Logger.log("Exception " + "handler is null?Need not result?");
        }
        regeditDownloadHandler(handler);
    }

    /**
     * 空实现，不做任何处理
     */
    public void setNioDownload(Context context) {
    }

    /**
     * 开始下载
     */
    @Override
    public synchronized boolean startTask(DownloadEntity<?> download) {
        if (null == download) {
            return false;
        }

        // A start is refused when the task is already registered (type 6 is still sent), when it
        // is started again within 1500 ms, when slice threads for the same url are still running
        // (a log entry is saved first), or when its file is still locked.
        if (existTask(download)) {
            notifyListeners(DHANDLER_READY, download);
            Logger.log("Exception " + "启动任务时失败，该任务已经存在" + download);
            return false;
        }

        if (clickControl.isFrequently(download.id)) {
            Logger.log("Exception " + "启动任务时失败，太频繁启动!");
            return false;
        }

        Boolean partsRunning = DownloadThreadStatus.getInstance().status.get(download.url);
        // A null status entry for the url counts as not running.
        if (partsRunning != null && partsRunning) {
            Logger.log("Exception " + "任务还在运行，需要等所有分片线程结束 " + download.url);
            DownloadUtils.saveDownloadLog(download.url, download.protolFileSize, null, 0, true,
                    4);
            return false;
        }

        // 当前允许的下载数
        int curPoolSize = getDownloadAtMax();
        List<Runnable> runs = new ArrayList<Runnable>();
        // Reading the limit above also builds the pool on a first start.
        boolean isPriority = isPriority(download.extName);
        // Example: with pool 4 and 4 registered tasks, a .mrp task sets priorityThreads to 1,
        // drains the waiting runs and grows the pool to 5. The new task is then submitted ahead of
        // the drained runs.
        if (isPriority) {
            // The pool grows only when the registered count has reached its size; a priority start
            // below that adds nothing.
            if (curPoolSize > 0 && getRunTasks() >= curPoolSize) {
                priorityThreads.incrementAndGet();
                // Waiting runs are drained before the resize so they can be resubmitted behind the
                // new task.
                getThreadExecutor().getQueue().drainTo(runs);
                curPoolSize += 1;
                adjustment(curPoolSize);
            }
        } else if (curPoolSize > 0 && !isPriorityTaskInTasks() && priorityThreads.get() > 0
                && (curPoolSize - priorityThreads.get()) > 0) {// 回滚提升的线程池
            // The shrink happens only on an ordinary start, when no registered task is a priority
            // one and the reduced size stays positive; for example, pool 5 with one extra thread
            // goes back to 4.
            Logger.log("Exception " + "回滚线程池数大小至[" + (curPoolSize - priorityThreads.get()) + "]");
            // The shrink takes the waiting runs off the queue; they go back in their own order.
            for (Runnable runP : adjustment(curPoolSize - priorityThreads.get())) {
                getThreadExecutor().execute(runP);
            }
            // Cleared after the shrink, so the next priority start counts extra threads from zero.
            priorityThreads.set(0);
        }

        if (this.lockFile.isExist(download.getId())) {
            Logger.log("Exception " + "文件正在被锁定!");
            return false;
        } else {
            // Released later by cancelTaskAndUnlock or cancelTask when the run ends or is
            // cancelled.
            lockFile.lock(download.getId());
        }
        Logger.log("启动下载任务:" + download.id);
        DownRunnable run = new DownRunnable(this, download);
        downs.put(download.id, run);
        // Triggering after registration opens the 1500 ms window in which another start of this id
        // is refused.
        clickControl.trigger(download.id);
        getThreadExecutor().execute(run);
        // Both branches send the ready message; they differ only in resubmitting the drained runs.
        if (runs.size() <= 0) {
            notifyListeners(DHANDLER_READY, download);
            return true;
        }
        Logger.log("正在等待的任务[" + runs.size() + "].");
        for (Runnable runP : runs) {
            getThreadExecutor().execute(runP);
        }
        notifyListeners(DHANDLER_READY, download);
        return true;
    }
}
