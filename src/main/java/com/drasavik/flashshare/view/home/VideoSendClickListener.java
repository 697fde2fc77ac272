/*
 * Send-button listener for one row. On click it looks up the video at the bound position and
 * passes its path and the page's ipmEvent to VideoPage.sendFile.
 */
package com.drasavik.flashshare.view.home;

import android.view.View;

final class VideoSendClickListener implements View.OnClickListener {
	
	final VideoAdapter adapter;
	final int position;
	
	VideoSendClickListener(VideoAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		VideoPage thePage = adapter.page;
		String path = thePage.videos.get(position).getPath();
		VideoPage.sendFile(thePage.context, path, thePage.ipmEvent);		
	}
}
