package com.drasavik.flashshare.share;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Link request 1: fetches the peer's app list from its file server.
 */
final class ListRequestThread extends Thread {
	final FileShareHandler handler;
	final InetAddress address;

	ListRequestThread(FileShareHandler handler, InetAddress address) {
		this.handler = handler;
		this.address = address;
	}

	// Sends the link request of this type and reads the reply to its end.
	static byte[] request(InetAddress address, int type) throws IOException {
		Socket socket = new Socket(address, 9999);
		try {
			OutputStream os = socket.getOutputStream();
			os.write(type);
			os.write("ff:ff:".getBytes());
			os.flush();
			InputStream is = socket.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int rLength;
			while ((rLength = is.read(buff)) != -1) {
				baos.write(buff, 0, rLength);
			}
			return baos.toByteArray();
		} finally {
			socket.close();
		}
	}

	@Override
	public final void run() {
		try {
			handler.handleAppListResponse(request(address, 1));
		} catch (IOException e) {
			e.printStackTrace();
			handler.appListCallback.onAppListResult(1, null);
		}
	}
}
