/*
 * Handles the summary messages for OtherFilesPage. Both 10001 and 10002 call refreshView, so the
 * progress wheel goes away either way. 10002 also logs an error.
 */
package com.drasavik.flashshare.view.home;

import android.os.Handler;
import android.os.Message;

import com.drasavik.flashshare.log.Logger;

final class OtherFilesHandler extends Handler {
	
	final OtherFilesPage page;
	
	OtherFilesHandler(OtherFilesPage page) {
		this.page = page;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 10001:
			page.refreshView();
			break;
		case 10002:
			page.refreshView();
			Logger.error("获取发送方applist失败");
			break;
		default:
			break;
		}
	}
}
