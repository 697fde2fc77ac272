package com.drasavik.flashshare.wifi;

import android.net.wifi.WifiConfiguration;

import com.drasavik.flashshare.wifi.AsyncOperation.AsyncOperationException;
import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;

/**
 * state moves from IDLE to STARTING in startAp, then to STARTED when ApStartOperation succeeds.
 * finish or a failed start returns it to IDLE.
 */
public final class WifiApPoint extends WifiPoint {
	
	int state = STATE_IDLE;
	
	void finish(OperationResult result, ResultCallback resultCallback) {
		state = STATE_IDLE;
		if (resultCallback != null) {
			resultCallback.onResult(result, null);
		}
	}
	
	static final int STATE_IDLE = 0;
	static final int STATE_STARTING = 1;
	static final int STATE_STARTED = 2;

	
	// Turns the hotspot off if it is on.
	static void switchHotspotOff(AsyncOperation operation)
			throws AsyncOperationException 
	{
		if (WifiHelper.isHotspotOn()) {
			WifiHelper.setHotspotEnabled(operation, new WifiConfiguration(), false);
		}
	}
	
	/**
	 * Runs on the caller's thread and sets IDLE without notifying anyone. If an exception occurs
	 * it is ignored and state is left as it was.
	 */
	public final void disableApNow() {
		try {
			switchHotspotOff(null);
			finish(OperationResult.SUCCESS, null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Stop the wireless access point.
	 * @param resultCallback Handler for the results.
	 * @return Whether an operation was started or not
	 */
	public final boolean disableAp(ResultCallback resultCallback) {
		boolean started = false;
		// In IDLE the callback runs at once on the caller's thread and false is returned.
		// resultCallback must not be null.
		if (state == STATE_IDLE) {
			resultCallback.onResult(OperationResult.SUCCESS, null);
		} else {
			new ApStopOperation(this, resultCallback).schedule(false);
			started = true;
		}
		return started;
	}
	
	/**
	 * Start the wireless access point.
	 * @param ssid The SSID to give the access point.
	 * @param resultCallback Handler for the results.
	 * @return Whether an operation was started or not
	 */
	public final boolean startAp(String ssid, ResultCallback resultCallback) {
		boolean started = true;
		// Rejected while starting or started, or when ssid is null. The callback is not called in
		// that case.
		if (state != STATE_IDLE || ssid == null) {
			started = false;
		} else {
			state = STATE_STARTING;
			// retry allows one rerun after a timeout and interrupts any operation that is running.
			new ApStartOperation(this, resultCallback, ssid).retry();
		}
		return started;
	}
	
	public final boolean isApEnabled() {
		return state == STATE_STARTED;
	}


	}
