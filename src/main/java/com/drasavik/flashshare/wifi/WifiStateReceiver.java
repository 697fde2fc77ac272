/*
 * Turns unexpected link loss in broadcasts registered by WifiController into NetworkError
 * callbacks. A hotspot disabled while the AP point is started gives WIFIAP_DISCONNECTED. A
 * DISCONNECTED network state while the client holds an id gives WIFICLIENT_DISCONNECTED, and other
 * actions are ignored.
 */
package com.drasavik.flashshare.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

final class WifiStateReceiver extends BroadcastReceiver {	
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		NetworkInfo networkInfo;
		
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			
		} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
		} else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			
			int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiHelper.apStateFailed);
			if (status == WifiHelper.apStateDisabled) {
				// Reported only in STATE_STARTED, so a hotspot that drops during start-up is not
				// reported.
				if (WifiController.apPoint != null && WifiController.apPoint.isApEnabled()) {
					// The error goes to the current point's listener, which must be set, or this
					// throws.
					WifiController.getCurrentPoint().getErrorListener().onNetworkError(
							WifiPoint.NetworkError.WIFIAP_DISCONNECTED);
				}
			}
		}
		
		
		else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
			
		} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			
		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			
			networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			NetworkInfo.State state = networkInfo.getState();
			Log.v("WifiListener", "Network connected:" + state.toString());
			
			if (state == NetworkInfo.State.DISCONNECTED) {
				// isConnected checks networkId, so drops after disconnectNetwork cleared it are
				// not reported.
				if (WifiController.clientPoint != null && WifiController.clientPoint.isConnected()) {
					WifiController.getCurrentPoint().getErrorListener().onNetworkError(
						WifiPoint.NetworkError.WIFICLIENT_DISCONNECTED);
				} 
			} 
		}
	}
}
