/*
 * A store for resume records, which are read, written and deleted by download url.
 */
package com.ralnotor.network.download;

import java.io.IOException;

interface IDownloadLog {
	
	LogEntity read(String url);

	/**
	 * 写入日志
	 */
	void write(LogEntity downloadLog) throws IOException;

	void delete(String url);
}
