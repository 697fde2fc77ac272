/*
 * When run, scans for videos and posts the list to the page handler, where VideoListPoster passes
 * it to showVideos on the handler's thread.
 */
package com.drasavik.flashshare.view.home;

import com.drasavik.flashshare.media.FileEntry;
import com.drasavik.flashshare.media.MediaScanner;

import java.util.ArrayList;

final class LoadVideosTask implements Runnable {

	final VideoPage page;

	LoadVideosTask(VideoPage page) {
		super();
		this.page = page;
	}

	@Override
	public final void run() {
		ArrayList<FileEntry> videos = MediaScanner.scanVideos(page.context);
		page.handler.post(new VideoListPoster(this, videos));
	}
}
