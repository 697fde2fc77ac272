/*
 * Holds one process-wide map, created lazily under a lock, that records per url whether part
 * threads are running; DownloadSupport sets each entry to true at start and to false on the final
 * callback.
 */
package com.ralnotor.network.download;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DownloadThreadStatus {
	private static DownloadThreadStatus threadStatus;

	private DownloadThreadStatus() {

	}

	public static synchronized DownloadThreadStatus getInstance() {
		if (threadStatus == null) {
			threadStatus = new DownloadThreadStatus();
		}
		return threadStatus;
	}

	/**
	 * 标志该分片线程组是否有数据下载.
	 */
	public ConcurrentMap<String, Boolean> status = new ConcurrentHashMap<String, Boolean>();
}
