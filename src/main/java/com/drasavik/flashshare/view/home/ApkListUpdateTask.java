/*
 * Runnable posted to the page's handler that passes a finished app scan to ApkPage.showApps.
 */
package com.drasavik.flashshare.view.home;

import java.util.ArrayList;

final class ApkListUpdateTask implements Runnable {

	final ArrayList list;

	final ApkLoadTask task;

	ApkListUpdateTask(ApkLoadTask task, ArrayList list) {
		this.task = task;
		this.list = list;
	}

	@Override
	public final void run() {
		task.apkPage.showApps(list);
	}
}
