/*
 * Process-wide controller for a sharing session, usually reached through getInstance. start brings
 * the servers up once on a background thread through StartRunnable. startReceiving and
 * stopReceiving open and close a receive session on the ipMsg that StartRunnable created. stop
 * tears everything down through StopRunnable. The package-visible flags started, inRecvMode and
 * recvFileStatus, and the server fields, are shared with those runnables. selectedName,
 * recvEnabled and idle track the chosen peer for the current connection.
 */
package com.drasavik.flashshare.control;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.R;
import com.drasavik.flashshare.share.FileShareHandler;
import com.drasavik.flashshare.share.TransferListener;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.ipmsg.RecvFile;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.util.BackgroundTasks;
import com.drasavik.flashshare.view.NotificationHelper;
import com.drasavik.flashshare.webserver.WebServer;
import com.drasavik.flashshare.wifi.WifiController;

import java.net.ServerSocket;

public final class FlashControl {

    /**
     * Created by the first getInstance call and kept for the rest of the process.
     */
    private static FlashControl instance = null;

    WebServer webServer = null;
    IPMsg ipMsg = null;
    ServerSocket serverSocket = null;

    RecvFile recvFile = null;

    // 是否在接收模式
    boolean inRecvMode = false;

    boolean started = false;

    private boolean recvEnabled = true;

    private boolean idle = true;

    private String selectedName = null;

    /**
     * The no-argument Handler binds to the looper of the thread that creates this instance, so
     * posted notices run on that thread.
     */
    private Handler handler = new Handler();

    // 是否接收文件
    boolean recvFileStatus = false;

    public static void registerListener(TransferListener listener) {
        FileShareHandler.getInstance().setListener(listener);
    }

    public static FlashControl getInstance() {
        if (instance == null) {
            instance = new FlashControl();
        }

        return instance;
    }

    public FlashControl() {

    }

    public final void start() {
        // Only the first call acts until StopRunnable clears started again. Resetting inRecvMode
        // lets startReceiving open a fresh session.
        if (!this.started) {
            this.started = true;
            this.inRecvMode = false;

            WifiController.init(FlashShareApplication.getAppContext());

            BackgroundTasks.execute(new StartRunnable(this));
        }
    }

    public final void showBackgroundNotice(Context context) {
        handler.post(new BackgroundNoticeRunnable(this, context));
    }

    public final void showNotification(Context ctx, String content) {
        // Acts only during a receive session. The previous notification is cancelled first. Below
        // API 15 the new one is removed again after 1000 ms by HideNoticeRunnable.
        if (inRecvMode) {
            NotificationHelper.getInstance().init(ctx);
            NotificationHelper.getInstance().cancelNotification();
            if (Build.VERSION.SDK_INT >= 15) {
                NotificationHelper.getInstance().showNotification(2,
                        ctx.getString(R.string.str_notify_title), content);
            } else {
                NotificationHelper.getInstance().showNotification(2,
                        ctx.getString(R.string.str_notify_title), content);
                this.handler.postDelayed(new HideNoticeRunnable(this), 1000L);
            }
        }
    }

    public final void setSelectedName(String name) {
        this.selectedName = name;
    }

    public final void setRecvEnabled(boolean enabled) {
        this.recvEnabled = enabled;
    }


    // 开始接收
    public final void startReceiving(boolean recvFileStatus) {
        // Ignored unless start has run and no receive session is open. ipMsg is assigned by
        // StartRunnable on a background thread; a failure here leaves no session open, so a later
        // call can start one.
        if (this.started) {
            if (!this.inRecvMode) {
                this.inRecvMode = true;
                this.recvFileStatus = recvFileStatus;

                try {
                    this.ipMsg.entry();
                    this.ipMsg.setRecvFileStatus(recvFileStatus);
                } catch (Exception e) {
                    Logger.log("[devuser]FlashControl start Exception:" + e.toString());
                    this.inRecvMode = false;
                }
            }
        }
    }

    public final boolean getRecvEnabled() {
        return this.recvEnabled;
    }

    public final boolean matchesSelectedName(String name) {
        // A null selectedName never matches, and the comparison ignores case.
        return (this.selectedName != null) && (this.selectedName.equalsIgnoreCase(name));
    }

    public final boolean getIdle() {
        return this.idle;
    }

    public final void markBusy() {
        this.idle = false;
    }

    public final boolean hasSelectedName() {
        return this.selectedName != null;
    }

    // 断开连接
    public final void stop() {
        // Peer and session state are reset at once on the caller's thread. started stays true
        // until StopRunnable runs, so start is ignored until then.
        WifiController.shutdown();

        this.recvEnabled = true;
        this.idle = true;
        this.selectedName = null;
        this.inRecvMode = false;

        BackgroundTasks.execute(new StopRunnable(this));
    }

    public final boolean getRecvFileStatus() {
        return this.recvFileStatus;
    }

    public final void stopReceiving() {
        if (this.started) {
            // inRecvMode is cleared at once, so a new startReceiving can run. ipMsg.exit follows
            // later in ResetRunnable on a background thread.
            if (this.inRecvMode) {
                this.inRecvMode = false;

                BackgroundTasks.execute(new ResetRunnable(this));
            }
        }
    }
}
