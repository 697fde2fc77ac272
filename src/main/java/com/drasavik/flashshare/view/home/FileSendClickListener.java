/*
 * Send button handler in the file popup: it dismisses the menu, looks the entry up by its stored
 * position in the page's current items, and passes its path and the page's event to sendFile.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.view.ViewPopupMenu;

final class FileSendClickListener implements View.OnClickListener {

	final FilePage page;

	final ViewPopupMenu menu;

	final int position;

	FileSendClickListener(FilePage page, ViewPopupMenu menu, int position) {
		this.page = page;
		this.menu = menu;
		this.position = position;
	}

	public final void onClick(View v) {
		this.menu.dismiss();
		FileEntry item = page.items.get(position);
		String filePath = item.getPath();
		page.sendFile(page.context, filePath, page.event);
	}
}
