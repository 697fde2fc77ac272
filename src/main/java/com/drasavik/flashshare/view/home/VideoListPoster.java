/*
 * Runnable posted by LoadVideosTask that hands the scanned list to the page's showVideos.
 */
package com.drasavik.flashshare.view.home;

import java.util.ArrayList;

final class VideoListPoster implements Runnable {
	final LoadVideosTask loader;
	final ArrayList videos;

	VideoListPoster(LoadVideosTask loader, ArrayList videos) {
		this.loader = loader;
		this.videos = videos;
	}

	@Override
	public final void run() {
		loader.page.showVideos(videos);
	}
}
