/*
 * Shared constants: directory names, a comma separator, and download action codes 0, 1 and 2 for
 * start, success and failure.
 */
package com.ralnotor.network.common;

public class Constant {

	/** 目录 DIRS */
	public final static String DIRS_ROOT = "Flashare";
	/**
	 * These paths begin with a slash and sit under the root directory name.
	 */
	public final static String DIRS_DOWNLOAD = "/Flashare/download";
	public final static String DIRS_CACHE = "/Flashare/cache";

	public final static String STR_SEP = ",";

	// 下载-开始
	public final static int ACTION_DOWNLOAD_START = 0;
	// 下载-成功
	public final static int ACTION_DOWNLOAD_SUCCESS = 1;
	// 下载-失败
	public final static int ACTION_DOWNLOAD_FAILED = 2;

}
