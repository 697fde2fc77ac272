/*
 * Background runnable that scans one directory path and posts the entries to the page's handler,
 * where FileListUpdateTask applies them to the page.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;

import java.util.ArrayList;

final class FileLoadTask implements Runnable {
	final FilePage filePage;
	final String path;
	FileLoadTask(FilePage filePage, String path) {
		this.filePage = filePage;
		this.path = path;
	}

	@Override
	public final void run() {
		ArrayList<FileEntry> items = MediaScanner.scanFiles(
				filePage.context, this.path);
		filePage.handler.post(new FileListUpdateTask(this, items));
	}
}
