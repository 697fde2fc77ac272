package com.ralnotor.network.download;

/**
 * What a download run carries besides its url: the task entity.
 */
public class DownloadContext {
	public DownloadEntity<?> entity;
}
