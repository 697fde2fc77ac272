/*
 * Feeds the page's shared apps list into grid cells: the count follows page.apps, and each cell
 * shows the app name, its size and an icon. The adapter reads that list on every call, so
 * replacing page.apps and calling notifyDataSetChanged is enough to redraw. Icons are requested
 * from page.iconLoader with a key that AppListPage.getThumbnail resolves.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.share.AppInfo;
import com.drasavik.flashshare.util.FileUtils;

/**
 * App表格适配器
 * 
 */
final class AppGridAdapter extends BaseAdapter {
    
	final AppListPage page;
	
	AppGridAdapter(AppListPage page) {
		this.page = page;
	}

	@Override
	public final int getCount() {
		// A list that has not arrived yet counts as zero cells rather than failing.
		if (page.apps == null) {
			return 0;
		}
		return page.apps.size();
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return 0;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled cell is reused; a new one is inflated only when none is given.
			convertView = RelativeLayout.inflate(page.context, R.layout.flip_item_apk, null);
		}
		AppInfo app = page.apps.get(position);
		if (app != null) {
			TextView nameView = (TextView) convertView.findViewById(R.id.name);
			nameView.setText(app.getName());
			TextView sizeView = (TextView) convertView.findViewById(R.id.size);
			// The size arrives as hexadecimal text, so "1a2b" becomes 6699 bytes before
			// formatting; text past the int range makes parseInt throw NumberFormatException.
			sizeView.setText(FileUtils.formatSize(Integer.parseInt(app.getSize(), 16)));
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
			// The key carries the position so getThumbnail can find the same app in page.apps
			// again.
			page.iconLoader.display(page.context, new ThumbnailKey(app.getPath(), position), iconView);
		}
		return convertView;
	}
}
