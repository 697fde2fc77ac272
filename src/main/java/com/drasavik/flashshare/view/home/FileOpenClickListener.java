/*
 * Open button handler in the file popup: it opens or browses into the bound entry through
 * FilePage.openFile, then dismisses the popup it belongs to.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.view.ViewPopupMenu;

final class FileOpenClickListener implements View.OnClickListener {

	final FilePage page;

	final FileEntry item;

	final ViewPopupMenu menu;

	FileOpenClickListener(FilePage page, FileEntry item, ViewPopupMenu menu) {
		this.page = page;
		this.item = item;
		this.menu = menu;
	}

	public final void onClick(View v) {
		this.page.openFile(this.item);
		this.menu.dismiss();
	}
}
