/*
 * Checks whether another app's activity is on top of the task stack and, if so and a receive
 * session is open, shows a notification that this app keeps running in the background.
 * FlashControl.showBackgroundNotice posts it to its handler.
 */
package com.drasavik.flashshare.control;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.drasavik.flashshare.FlashShareApplication;
import com.drasavik.flashshare.R;
import com.drasavik.flashshare.view.NotificationHelper;

import java.util.List;

final class BackgroundNoticeRunnable implements Runnable {

    final FlashControl flashControl;
    final Context context;

    BackgroundNoticeRunnable(FlashControl flashControl, Context context) {
        this.flashControl = flashControl;
        this.context = context;
    }

    @Override
    public final void run() {
        // Works only on API 15 and above. On older releases the runnable does nothing.
        if (Build.VERSION.SDK_INT >= 15) {
            ActivityManager am = (ActivityManager) FlashShareApplication.getAppContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            boolean currentAppIsInBackground;
            // getRunningTasks(1) returns at most the top task. A null or empty list counts as
            // foreground, so no notice is shown then.
            if (taskInfo != null && !taskInfo.isEmpty()
                    && !taskInfo.get(0).topActivity.getPackageName()
                    .equals(FlashShareApplication.getAppContext().getPackageName())) {
                currentAppIsInBackground = true;
            } else {
                currentAppIsInBackground = false;
            }

            if ((currentAppIsInBackground) && (this.flashControl.inRecvMode)) {
                String str = this.context.getString(R.string.str_background_run);

                NotificationHelper.getInstance().init(context);

                // Id 1 keeps this notice apart from the id 2 receive notice shown by
                // FlashControl.showNotification.
                NotificationHelper.getInstance().showNotification(1,
                        this.context.getString(R.string.app_name), str);
            }
        }
    }
}
