package com.drasavik.flashshare.share;

/**
 * One entry of a peer's app list (path, name, hex size, cached icon) or of its category summary
 * (name, hex size, hex count).
 */
public final class AppInfo {
	String path;
	String name;
	String size;
	String iconPath;
	String count;

	public final String getPath() {
		return path;
	}

	public final String getName() {
		return name;
	}

	public final String getSize() {
		return size;
	}

	public final String getCount() {
		return count;
	}
}
