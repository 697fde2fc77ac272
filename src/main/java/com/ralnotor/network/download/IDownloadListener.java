package com.ralnotor.network.download;

public interface IDownloadListener {

	public void onStart(String location);

	/**
	 * 下载更新的回调
	 * 
	 * @param allFilesize
	 *            下载文件的总大小
	 * @param downloaded
	 *            已下载的总字节数
	 * @param downloadSize
	 *            本次下载开始以来已下载的字节数
	 * @param timeUsed
	 *            本次下载开始以来的耗时
	 * @param location
	 *            文件保存位置
	 */
	public void onProcess(int allFilesize, int downloaded, int downloadSize,
			long timeUsed, String location);

	public void onSuccess(int filesize, String location);

	/**
	 * DownloadSupport codes: 1 unknown size, 2 temp file, 3 aborted, 4 network, 5 bad status, 6
	 * write error, 0 other.
	 */
	public void onFail(int errorCode, Throwable e);
}
