/*
 * Common base of the AP and client roles. It holds the NetworkErrorListener that WifiStateReceiver
 * reports link losses to, plus the NetworkError values.
 */
package com.drasavik.flashshare.wifi;

public abstract class WifiPoint {
	
	private static String TAG = "WifiPoint";
	
	public static enum NetworkError {
		UNKNOWN_EXCEPTION,
		WIFICLIENT_CONNECT_FAILED,
		WIFICLIENT_DISCONNECTED,
		WIFICLIENT_CONNECTION_TIMEOUT,
		WIFICLIENT_CLOSEDBYAP,
		WIFICLIENT_EXIT,
		WIFIAP_DISCONNECTED
	}
	
	private NetworkError networkError = null;
	
	protected NetworkErrorListener errorListener = null; 
	public final void setErrorListener(NetworkErrorListener errorListener) {
		this.errorListener = errorListener;
	}	
	
	public final NetworkErrorListener getErrorListener() {
		return this.errorListener;
	}
	
}
