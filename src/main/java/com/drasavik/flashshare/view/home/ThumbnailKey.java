/*
 * Key for one thumbnail request: a cache key (VideoAdapter passes the file path) and the list
 * position.
 */
package com.drasavik.flashshare.view.home;

public final class ThumbnailKey {

	public Object key;
	public Object position;

	public ThumbnailKey(Object key, Object position) {
		this.key = key;
		this.position = position;
	}
}
