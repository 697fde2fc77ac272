/*
 * Brings up an open hotspot with the given SSID. doAction runs on the operation thread, and
 * onComplete runs later on the main handler, where it records the outcome in the WifiApPoint
 * state.
 */
package com.drasavik.flashshare.wifi;

import android.net.wifi.WifiConfiguration;

final class ApStartOperation extends AsyncOperation {

	final WifiApPoint apPoint;
	final ResultCallback resultCallback;
	final String ssid;
	
	ApStartOperation(WifiApPoint apPoint, ResultCallback resultCallback, String ssid) {
		super();
		this.apPoint = apPoint;
		this.resultCallback = resultCallback;
		this.ssid = ssid;
	}

	@Override
	public final void onComplete(OperationResult result, Object data) {
		// Any result but SUCCESS, including TIMEOUT or INTERUPPTED, returns the point to idle, so
		// startAp accepts a new request.
		apPoint.state = (result == OperationResult.SUCCESS) ? 
				WifiApPoint.STATE_STARTED : WifiApPoint.STATE_IDLE;
		resultCallback.onResult(result, data);
	}
	
	@Override
	public final void doAction() throws AsyncOperationException {
		// 15 s covers both the Wi-Fi switch-off and the hotspot start. The deadline counts from
		// the startTime that run sets before doAction.
		setTimeout(15000);
		
		WifiConfiguration config;
		
		if (WifiHelper.isWifiActive()) {
			WifiHelper.setWifiEnabled(this, false);
		}
		config = new WifiConfiguration();
		config.SSID = this.ssid;
		WifiHelper.setOpenNetwork(config);
		
		WifiHelper.setHotspotEnabled(this, config, true);
		
		complete(OperationResult.SUCCESS, null);
	}
}
