package com.ralnotor.network.download;

public class DownloadConfig {
	/** When set, each download result is appended to a debug log file. */
	public static boolean saveDownloadLog = false;
}
