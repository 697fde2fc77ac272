/*
 * Runs a Wi-Fi scan and returns the ScanResult list as data. It switches the hotspot off and Wi-Fi
 * on as needed, then starts a scan and waits for results.
 */
package com.drasavik.flashshare.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.util.List;

final class ScanOperation extends AsyncOperation {

	final ResultCallback resultCallback;

	ScanOperation(ResultCallback resultCallback) {
		super();
		this.resultCallback = resultCallback;
	}
	
	@Override
	public final void onComplete(OperationResult result, Object data) {
		Log.v("ScanOperation", "ScanAp " + result);
		resultCallback.onResult(result, data);
	}

	@Override
	public final void doAction() throws AsyncOperationException {
		// The budget grows with each step: 5 s for the scan alone, 8 s if the hotspot must go off,
		// and 5 s more if Wi-Fi must come on. E.g. hotspot on and Wi-Fi off gives 13000 ms.
		setTimeout(5000);
		long timeout = 5000;
		if (WifiHelper.isWifiApEnabled()) {
			timeout = 8000;
			setTimeout(8000);
			WifiHelper.setHotspotEnabled(this, new WifiConfiguration(), false);
		}
		if (!WifiHelper.isWifiEnabled()) {
			setTimeout(timeout + 5000);
			WifiHelper.setWifiEnabled(this, true);
		}
		if (!WifiHelper.startScan()) {
			complete(OperationResult.FAILED, null);
		} else {
			List<ScanResult> results = WifiHelper.waitForScanResults(this);
			complete(OperationResult.SUCCESS, results);
		}
	}
	
	
}
