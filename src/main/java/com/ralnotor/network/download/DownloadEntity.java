package com.ralnotor.network.download;

/**
 * One download task. Its id is the url without separators, which also names its lock file; the
 * file takes the extension extName once complete.
 */
public class DownloadEntity<T> {
	public String id;
	public String url;
	public String file;
	public String extName = ".apk";
	public String customName;
	public String customLocation;
	public String position;
	public String fileMd5;
	public String pkgName;
	public int filesize;
	public int protolFileSize;
	public int totalBytes;
	public int downloadedBytes;
	public int currDownloadBytes;
	public long theTotalTime;
	public boolean isSingleThreadDownload;
	public IMasterDownload master;
	public DownloadException err;

	public DownloadEntity() {
	}

	public DownloadEntity(String url) {
		this.id = DownloadUtils.formatUrl(url);
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getFile() {
		return file;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public String getPkgName() {
		return pkgName;
	}

	public int getTotalBytes() {
		return totalBytes;
	}

	public int getDownloadedlBytes() {
		return downloadedBytes;
	}
}
