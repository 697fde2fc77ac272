/*
 * Static helpers for the download package: they strip separators from urls, choose a part-thread
 * count from the file size and append resume results to a text log.
 */
package com.ralnotor.network.download;

import java.io.FileWriter;
import java.util.Date;

final class DownloadUtils {
	private DownloadUtils() {
	}

	/**
	 * 去掉url中的分隔符和特殊字符
	 */
	public static String formatUrl(String url) {
		return url.replaceAll("[.:/,%?&= ]", "").replaceAll("[+]+", "");
	}

	/**
	 * 根据文件大小计算开启几条线程进行下载
	 */
	public static int getThreadNum(int filesize) {
		int threadsize;
		// Thresholds are in MiB: up to 1,048,576 bytes uses 1 thread, up to 5,242,880 uses 2, and
		// anything larger uses 3.
		if (filesize <= 1024 * 1024) {
			threadsize = 1;
		} else if (filesize > 1024 * 1024 && filesize <= 5 * 1024 * 1024) {
			threadsize = 2;
		} else {
			threadsize = 3;
		}
		return threadsize;
	}

	public static void saveDownloadLog(DownloadEntity<?> entity, LogEntity l,
			int downloadFileSize) {
		// These overloads fill in the entity's url and protocol size; they default occurErr to
		// false and succeedType to 1.
		saveDownloadLog(entity.getUrl(), entity.protolFileSize, l,
				downloadFileSize, false, 1);
	}

	public static void saveDownloadLog(DownloadEntity<?> entity, LogEntity l,
			int downloadFileSize, int succeedType) {
		saveDownloadLog(entity.getUrl(), entity.protolFileSize, l,
				downloadFileSize, false, succeedType);
	}

	public static void saveDownloadLog(DownloadEntity<?> entity, LogEntity l,
			int downloadFileSize, boolean occurErr) {
		saveDownloadLog(entity.getUrl(), entity.protolFileSize, l,
				downloadFileSize, occurErr, 1);
	}

	public static void saveDownloadLog(DownloadEntity<?> entity, LogEntity l,
			int downloadFileSize, boolean occurErr, int succeedType) {
		saveDownloadLog(entity.getUrl(), entity.protolFileSize, l,
				downloadFileSize, occurErr, succeedType);
	}

	/**
	 * 保存下载日志
	 * 
	 * @param succeedType
	 *            1 成功 4 协议大小不匹配
	 */
	public static void saveDownloadLog(String url, int pSize, LogEntity l,
			int downloadFileSize, boolean occurErr, int succeedType) {
		// Does nothing unless DownloadConfig.saveDownloadLog is set; otherwise it appends one line
		// per call to a fixed file on the sd card, and write errors are printed, not thrown.
		if (!DownloadConfig.saveDownloadLog)
			return;
		FileWriter file = null;
		try {
			file = new FileWriter("/mnt/sdcard/downloadlog.txt", true);

			if (l == null) {
				file.append("date=" + new Date().toLocaleString()
						+ ", succeedType=" + succeedType + ", error="
						+ occurErr + ", protolFileSize=" + pSize
						+ ", logEntityFileSize=null" + ", downloadFileSize="
						+ downloadFileSize + ", location=null" + ", url=" + url
						+ "\r\n");
			} else {
				file.append("date=" + new Date().toLocaleString()
						+ ", succeedType=" + succeedType + ", error="
						+ occurErr + ", protolFileSize=" + pSize
						+ ", logEntityFileSize=" + l.filesize
						+ ", downloadFileSize=" + downloadFileSize
						+ ", location=" + l.location + ", url=" + url + "\r\n");
			}
			file.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
}
