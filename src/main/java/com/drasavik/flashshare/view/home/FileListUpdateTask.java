/*
 * Handler-side step of a directory load: it replaces the page's items with the scan result, or
 * empties them on a null result, then shows the list and invalidates the adapter.
 */
package com.drasavik.flashshare.view.home;

import java.util.ArrayList;

final class FileListUpdateTask implements Runnable {

	final ArrayList list;

	final FileLoadTask task;

	FileListUpdateTask(FileLoadTask task, ArrayList list) {
		this.task = task;
		this.list = list;
	}

	@Override
	public final void run() {
		task.filePage.items.clear();
		if (list != null) {
			task.filePage.items.addAll(list);
		}
		task.filePage.updateView(task.filePage.items, false);
		task.filePage.adapter.notifyDataSetInvalidated();
	}
}
