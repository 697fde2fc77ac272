/*
 * Adapter that shows page.videos as list rows, with zero rows while the list is null. getView
 * reuses a recycled row or inflates a new one. It then fills the row from the entry at that
 * position: the icon through page.loadInto with a ThumbnailKey of path and position, the name, the
 * size text, the modification time, and a send button bound to the position.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.view.widget.FButton;

import java.text.SimpleDateFormat;

final class VideoAdapter extends BaseAdapter {

	VideoAdapter(VideoPage page) {
		 super();
		 this.page = page;
	}

	final VideoPage page;

	@Override
	public final int getCount() {
		// A null list gives zero rows, so the list can be attached before the scan has finished.
		return page.videos == null  ? 0 : page.videos.size();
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
		View view = convertView;
		if (view == null) {
			// A new row is inflated only when no recycled row is offered.
			view = RelativeLayout.inflate(page.context, R.layout.flip_item_video, null);
		}

		FileEntry entry = page.videos.get(position);
		if (entry != null) {
			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			page.loadInto(page.context, new ThumbnailKey(entry.getPath(), position), imageView);

			TextView nameView = (TextView) view.findViewById(R.id.name);
			nameView.setText(entry.getName());

			TextView sizeView = (TextView) view.findViewById(R.id.size);
			sizeView.setText(entry.getSizeText());

			TextView dateView = (TextView) view.findViewById(R.id.date);
			// The pattern gives a four-digit year, month and day, then hours in 24-hour form and
			// minutes.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			dateView.setText(format.format(entry.getModified()));

			FButton sendButton = (FButton) view.findViewById(R.id.send);
			// A new listener is set on every bind, so a recycled row sends the video that is now
			// at its position.
			sendButton.setOnClickListener(new VideoSendClickListener(this, position));
		}

		return view;
	}
}
