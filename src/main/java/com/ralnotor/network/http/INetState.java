package com.ralnotor.network.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drasavik.flashshare.log.Logger;

/**
 * The process-wide network state, refreshed from ConnectivityManager on each network change.
 */
public class INetState {
	private static INetState instance;
	private boolean refreshed = false;
	private boolean connected = false;

	public static synchronized INetState getInstance() {
		if (instance == null) {
			instance = new INetState();
		}
		return instance;
	}

	public synchronized void onNetChange(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		connected = info != null && info.isConnected();
		refreshed = true;
		Logger.log("onNetChange active = " + info);
	}

	/**
	 * True when no network is connected; the state is read first if no change was seen yet.
	 */
	public synchronized boolean isUnavailable(Context context) {
		if (!refreshed) {
			onNetChange(context);
		}
		return !connected;
	}
}
