/*
 * Joins the open network named by client.ssid. On the operation thread it turns the hotspot off
 * and Wi-Fi on as needed, then connects and stores the network id. On the main handler it moves
 * the client from CONNECTING to CONNECTED and passes the result on.
 */
package com.drasavik.flashshare.wifi;

import android.net.wifi.WifiConfiguration;

final class ConnectOperation extends AsyncOperation {

	final WifiClientPoint client;
	final ResultCallback resultCallback;
	
	ConnectOperation(WifiClientPoint client, ResultCallback resultCallback) {
		super();
		this.client = client;
		this.resultCallback = resultCallback;
	}

	@Override
	public final void onComplete(OperationResult result, Object data) {
		client.changeState(WifiClientPoint.STATE_CONNECTING, 
				WifiClientPoint.STATE_CONNECTED);
		resultCallback.onResult(result, data);
	}

	@Override
	public final void doAction() throws AsyncOperationException {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = client.ssid;
		config.status = WifiConfiguration.Status.ENABLED;

		WifiHelper.setOpenNetwork(config);

		if (WifiHelper.isHotspotOn()) {
			WifiHelper.setHotspotEnabled(this, new WifiConfiguration(),
					false);
		}
		if (!WifiHelper.isWifiActive()) {
			WifiHelper.setWifiEnabled(this, true);
		}
		// A -1 result is stored as well, and isConnected reads it as not connected.
		client.networkId = WifiHelper.connectToNetwork(this, config);
		if (client.networkId == -1) {
			complete(OperationResult.FAILED, null);
		} else {
			complete(OperationResult.SUCCESS, null);
		}
	}
	
}
