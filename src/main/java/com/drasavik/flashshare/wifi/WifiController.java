/*
 * Static entry point for the Wi-Fi layer, and init must run first, on the thread that should
 * receive results. init sets up the helper, both handlers and MobileData. It records whether Wi-Fi
 * and mobile data were on and registers WifiStateReceiver. useApPoint and useClientPoint reuse one
 * instance each and make it current. shutdown stops that point, restores the recorded state and
 * unregisters the receiver.
 */
package com.drasavik.flashshare.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.drasavik.flashshare.wifi.AsyncOperation.AsyncOperationException;

public final class WifiController {
	
	private static WifiManager wifiManager = null;
	private static Context context = null;
	private static WifiStateReceiver receiver = null;
	
	static WifiApPoint apPoint = null;
	static WifiClientPoint clientPoint = null;
	
	/**
	 * The last point chosen. WifiStateReceiver reports errors to its listener.
	 */
	private static WifiPoint currentPoint = null;
	
	private static boolean wifiWasEnabled = false;
	private static boolean mobileDataWasEnabled = false;
	private static int savedNetworkId = -1;
	
	public static void init(Context context) {
		WifiController.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiHelper.init(WifiController.context, wifiManager);
		MainHandler.init();
		AsyncOperation.initHandler();
		MobileData.init(context);
		wifiWasEnabled = WifiHelper.isWifiEnabled();
		// The id is read only when Wi-Fi was on, since shutdown re-enables it only then.
		if (wifiWasEnabled) savedNetworkId = WifiHelper.getCurrentNetworkId();
		mobileDataWasEnabled = MobileData.isMobileDataEnabled();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		receiver = new WifiStateReceiver();
		context.registerReceiver(receiver, filter);
	}
	
	// Stops the current point and restores the saved Wi-Fi and mobile data state.
	public static void shutdown() {
		if (currentPoint != null) {
			if (currentPoint instanceof WifiClientPoint) {
				// Non-null here, because currentPoint is only ever set to clientPoint or apPoint.
				clientPoint.disconnect();
			} else {
				// disableApNow only turns the hotspot off, through switchHotspotOff.
				apPoint.disableApNow();
			}
		}
		try {
			// Runs outside any AsyncOperation. A failure is printed and the restore goes on.
			WifiHelper.setWifiEnabled(null, wifiWasEnabled);
		} catch (AsyncOperationException e) {
			e.printStackTrace();
		}
		if (wifiWasEnabled) {
			WifiHelper.enableNetwork(savedNetworkId);
		}
		
		MobileData.setMobileDataEnabled(mobileDataWasEnabled);
		WifiHelper.releaseWifiLock();
		if (receiver != null) {
			// Nulled so a second shutdown does not unregister again.
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	public static WifiPoint getCurrentPoint() {
		return currentPoint;
	}
	
	public static WifiApPoint useApPoint(NetworkErrorListener errorListener) {
		if (apPoint == null) {
			apPoint = new WifiApPoint();
		}
		// The listener is replaced on every call, even for an existing point.
		apPoint.setErrorListener(errorListener);
		currentPoint = apPoint;
		return apPoint;
	}
	
	public static WifiClientPoint useClientPoint(NetworkErrorListener errorListener) {
		if (clientPoint == null) {
			clientPoint = new WifiClientPoint();
		}
		clientPoint.setErrorListener(errorListener);
		currentPoint = clientPoint;
		return clientPoint;
	}	
}
