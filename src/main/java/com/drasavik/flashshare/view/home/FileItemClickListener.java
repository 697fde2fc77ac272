/*
 * Item click handler for the file list. In the top-level list, where currentDir is empty, a tap
 * opens or browses into the entry directly. Inside a directory it builds a popup with Open and
 * Send buttons, whose listeners hold the entry or its position, and shows it beside the tapped
 * row's icon.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.text.TextUtils;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;
import com.drasavik.flashshare.view.ViewPopupMenu;

final class FileItemClickListener implements AdapterView.OnItemClickListener {
	final FilePage page;

	FileItemClickListener(FilePage page) {
		this.page = page;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		FileEntry item = page.items.get(position);
		if (item != null) {
			// An empty currentDir marks the top-level list, where no menu is shown.
			if (TextUtils.isEmpty(MediaScanner.currentDir))
				page.openFile(item);
			else {
				ViewPopupMenu menu = new ViewPopupMenu(page.context);
				View openView = page.createPopupItemView();
				Button openBtn = (Button) openView.findViewById(R.id.button_id);
				openBtn.setText(page.context.getResources().getString(
						R.string.str_open));
				openBtn.setOnClickListener(new FileOpenClickListener(page,
						item, menu));
				menu.addMenuItem(openView);

				View sendView = page.createPopupItemView();
				Button sendBtn = (Button) sendView.findViewById(R.id.button_id);
				sendBtn.setText(page.context.getResources().getString(
						R.string.str_send));
				sendBtn.setOnClickListener(new FileSendClickListener(page,
						menu, position));
				menu.addMenuItem(sendView);
				int width = page.context.getResources().getDisplayMetrics().widthPixels;
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				// The menu is offset by half the screen width and half the icon's height; if the
				// row has no icon view, the menu is built but not shown.
				if (icon != null)
					menu.showAtAnchor(icon, width / 2, icon.getHeight() / 2);
			}
		}

	}
}
