package com.drasavik.flashshare.share;

import com.drasavik.flashshare.ipmsg.IPMAddress;
import com.drasavik.flashshare.transfer2.ConnectionHandler;

import java.io.OutputStream;

/**
 * Answers a link request ("ff:ff:") that the file server has read.
 */
public interface RequestHandler {
	public void handleRequest(ConnectionHandler connection, OutputStream os, String request, IPMAddress address);
}
