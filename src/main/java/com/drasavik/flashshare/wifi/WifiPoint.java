package com.drasavik.flashshare.wifi;

/**
 * Base for the access point and client roles. WifiStateReceiver reports network errors to the
 * listener held here.
 */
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
	
	protected NetworkErrorListener connection = null; 
	public final void setConnection(NetworkErrorListener connection) {
		this.connection = connection;
	}	
	
	public final NetworkErrorListener getConnection() {
		return this.connection;
	}
	
}
