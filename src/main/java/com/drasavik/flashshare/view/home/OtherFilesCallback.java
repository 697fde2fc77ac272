/*
 * Receives the peer's file summary through the app list listener interface. On result 0 it stores
 * the rows in page.files and posts 10001; otherwise it posts 10002. OtherFilesHandler then updates
 * the view.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.share.AppListListener;

import java.util.List;

final class OtherFilesCallback implements AppListListener {
	
	final OtherFilesPage page;
	
	OtherFilesCallback(OtherFilesPage page) {
		this.page = page;
	}

	@Override
	public final void onAppListResult(int result, List<AppInfo> files) {
		if (result == 0) {
			page.files = files;
			page.otherFilesHandler.obtainMessage(10001).sendToTarget();
		} else {
			page.otherFilesHandler.obtainMessage(10002).sendToTarget();
		}
	}
}
