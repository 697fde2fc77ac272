package com.ralnotor.network.download;

/**
 * A download failure with the code IDownloadListener.onFail reports. Not an IOException, so the
 * part threads tell it from network errors.
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	public int code;

	public DownloadException(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
