/*
 * Background runnable that scans the apps and posts the result through the page's handler, so
 * showApps runs on the handler's thread and not on the scanning one.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;

import java.util.ArrayList;

final class ApkLoadTask implements Runnable {

	final ApkPage apkPage;

	ApkLoadTask(ApkPage apkPage) {
		this.apkPage = apkPage;
	}

	@Override
	public final void run() {
		ArrayList<FileEntry> items = MediaScanner.scanApps(
				apkPage.context, false);
		apkPage.handler.post(new ApkListUpdateTask(this,items));
	}
}
