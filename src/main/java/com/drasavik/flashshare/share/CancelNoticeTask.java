/*
 * Runnable that opens a TCP connection to the peer's file server on port 9999, writes the byte 4,
 * then the serial followed by "ff:ff:", and closes the connection. An IO failure is only printed,
 * so the caller never learns that the notice was not sent.
 */
package com.drasavik.flashshare.share;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Link request 4: tells the peer to cancel the transfer with this serial.
 */
final class CancelNoticeTask implements Runnable {
	final InetAddress address;
	final String serial;

	CancelNoticeTask(FileShareHandler handler, InetAddress address, String serial) {
		this.address = address;
		this.serial = serial;
	}

	@Override
	public final void run() {
		try {
			Socket socket = new Socket(address, 9999);
			OutputStream os = socket.getOutputStream();
			os.write(4);
			os.write((serial + "ff:ff:").getBytes());
			os.flush();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
