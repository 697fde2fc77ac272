/*
 * On each connectivity broadcast, passes the change to INetState. When the network is usable, it
 * starts FlashShareService with CMD_EXTRA 1 so that the downloads recorded as failed are retried.
 */
package com.drasavik.flashshare.control;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.drasavik.flashshare.log.Logger;
import com.ralnotor.network.http.INetState;

public class FlashShareNetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("NetChangeReceiverImpl 2222222222 received intent action = " + intent.getAction());
        INetState.getInstance().onNetChange(context);
        if (!INetState.getInstance().isUnavailable(context)) {
            Intent service = new Intent();
            service.setComponent(new ComponentName(context.getPackageName(), FlashShareService.class.getName()));
            // 1 is the only command that onStartCommand acts on.
            service.putExtra("CMD_EXTRA", 1);
            context.startService(service);
        }
    }
}
