/*
 * Entry points for starting a download by url, with an optional known size, extension and
 * DownloadContext, plus codes for disk locations and 15-second connection and read timeouts.
 */
package com.ralnotor.network.download;

public interface IDownload {

	/** 手机内部存储位置 */
	public static final String DISK_PHONE = "0";

	/** sdcard位置 */
	public static final String DISK_SDCARD = "1";
	public static final String DISK_SDCARD2 = "2";
	/** 默认连接超时 */
	public static final int CONNECTION_TIMEOUT = 15 * 1000;

	/** 默认读取超时 */
	public static final int READ_TIMEOUT = 15 * 1000;

	void download(String url, int filesize, IDownloadListener listener);

	void download(String url, int filesize, IDownloadListener listener,
			String extension);

	void download(String url, int filesize, IDownloadListener listener,
			String extension, DownloadContext context);

	void download(String url, IDownloadListener listener);

	void download(String url, IDownloadListener listener, String extension);
}
