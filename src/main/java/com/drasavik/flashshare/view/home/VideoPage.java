/*
 * Page that lists videos and sends a chosen one to the peer in ipmEvent. onCreateView wires
 * VideoAdapter to the list. It then either starts LoadVideosTask, whose result reaches showVideos
 * through the handler, or shows a list already loaded. showVideos swaps the progress wheel for the
 * title and the list. getThumbnail serves rows by position, asking MediaStore for the video's
 * thumbnail and otherwise building one with createThumbnail.
 */
package com.drasavik.flashshare.view.home;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.util.BackgroundTasks;
import com.drasavik.flashshare.view.widget.ProgressWheel;

import java.util.ArrayList;

public final class VideoPage extends BasePage {
	/**
	 * The peer event that VideoSendClickListener passes to sendFile.
	 */
	IPMComEvent ipmEvent = null;

	private TextView titleView = null;
	private ProgressWheel progressWheel = null;
	private ListView listView = null;
	private VideoAdapter adapter = null;

	/**
	 * Null until the first scan. It is kept on the page so that a recreated view reuses it.
	 */
	ArrayList<FileEntry> videos = null;

	final Context context;

	public VideoPage(Context context, IPMComEvent event) {
		super();
		this.context = context;
		ipmEvent = event;
	}

	@Override
	protected final View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.res_video_page, container, false);

		titleView = (TextView) view.findViewById(R.id.list_view_video_title);

		progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

		adapter = new VideoAdapter(this);

		listView = (ListView) view.findViewById(R.id.flip_list_view_video);
		listView.setAdapter(adapter);

		// A list already loaded is shown at once, without scanning again.
		if (videos == null) {
			BackgroundTasks.execute(new LoadVideosTask(this));
		} else {
			showVideos(videos);
		}

		return view;
	}

	void showVideos(ArrayList<FileEntry> videos) {
		this.videos = videos;

		titleView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		progressWheel.setVisibility(View.GONE);

		// With three videos, the title is the str_video text followed by (3). A null list gives
		// (0).
		String title = context.getResources().getString(R.string.str_video) + "(" + (videos == null ? 0 : videos.size())
				+ ")";
		titleView.setText(title);

		adapter.notifyDataSetChanged();
	}

	@Override
	public final Bitmap getThumbnail(ThumbnailKey key) {
		Bitmap bitmap = null;

		// key.position must be an Integer, as VideoAdapter passes it.
		int position = (Integer) key.position;
		// A position past the end of the list yields a null bitmap.
		if (position < videos.size()) {
			FileEntry video = videos.get(position);
			if (video != null) {
				int id = video.getMediaId();

				int thumbId = -1;

				ContentResolver cr = context.getContentResolver();
				String[] selectionArgs = new String[] { String.valueOf(id) };
				String[] projection = new String[] { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.VIDEO_ID };

				Cursor cursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection,
						MediaStore.Video.Thumbnails.VIDEO_ID + "=?", selectionArgs, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							// Reads VIDEO_ID, which equals id, so the query only confirms that a
							// thumbnail row exists. getThumbnail below takes the video id.
							thumbId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID));
						}
					}
					cursor.close();
				}

				// thumbId stays -1 when the cursor is null or empty or cannot move to its first
				// row, so a thumbnail is built instead.
				if (thumbId >= 0) {
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, thumbId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
				} else {
					bitmap = createThumbnail(context, video, id);
				}
			}
		}

		return bitmap;
	}

	@Override
	public final int getPlaceholderResId(ThumbnailKey key) {
		// Every key gets the same video placeholder.
		return R.drawable.file_video;
	}

	@Override
	public final void reload() {
		super.refresh();
	}

}
