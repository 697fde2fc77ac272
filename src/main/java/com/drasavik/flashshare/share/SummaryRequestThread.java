/*
 * Thread that sends link request 5 through ListRequestThread.request, which reads the reply to end
 * of stream, and passes the raw bytes to handleFileListResponse.
 */
package com.drasavik.flashshare.share;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Link request 5: fetches the peer's category summary from its file server.
 */
final class SummaryRequestThread extends Thread {
	final FileShareHandler handler;
	final InetAddress address;

	SummaryRequestThread(FileShareHandler handler, InetAddress address) {
		this.handler = handler;
		this.address = address;
	}

	@Override
	public final void run() {
		try {
			handler.handleFileListResponse(ListRequestThread.request(address, 5));
		} catch (IOException e) {
			e.printStackTrace();
			// Any IO failure reports result 1 with a null list to fileListCallback.
			handler.fileListCallback.onAppListResult(1, null);
		}
	}
}
