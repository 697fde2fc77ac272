/*
 * Receives the peer's app list. On result 0 it stores the list on the page and posts 10001; on any
 * other result it posts 10002. View work is left to the page's handler.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.share.AppListListener;

import java.util.List;

final class AppListCallback implements AppListListener {
	
	final AppListPage page;
	
	AppListCallback(AppListPage page) {
		this.page = page;
	}

	@Override
	public final void onAppListResult(int result, List<AppInfo> apps) {
		if (result == 0) {
			page.apps = apps;
			page.appListHandler.obtainMessage(10001).sendToTarget();
		} else {
			page.appListHandler.obtainMessage(10002).sendToTarget();
		}
	}
}
