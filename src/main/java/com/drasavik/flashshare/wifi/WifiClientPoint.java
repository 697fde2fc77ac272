/*
 * Tracks one client connection: the quoted SSID, the network id (-1 when none), and a state
 * running IDLE, CONNECTING, CONNECTED, DISCONNECTING. connect queues a ConnectOperation with one
 * retry, and releaseConnection queues a DisconnectOperation. Those operations advance the state on
 * the main handler through changeState.
 */
package com.drasavik.flashshare.wifi;

import android.util.Log;

import com.drasavik.flashshare.wifi.AsyncOperation.AsyncOperationException;
import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;

public final class WifiClientPoint extends WifiPoint {

	int networkId = -1;
	String ssid;

	volatile int state = STATE_IDLE;
	
	/**
	 * The state changes only from the expected value; otherwise it is logged and kept. E.g. a
	 * DisconnectOperation that finishes after disconnect already set IDLE only logs.
	 */
	void changeState(int expected, int newState) {
		if (state == expected) {
			state = newState;
		} else {
			Log.d("WifiClientPoint", "State Error:" + state + "," + expected + "," + newState); 
		}
	}

	// Client control.

	void disconnectNetwork(AsyncOperation operation)
			throws AsyncOperationException 
	{
		if (networkId != -1) {
			WifiHelper.removeNetwork(operation, networkId);
			networkId = -1;
		}
	}
	
	public static boolean scanAps(ResultCallback resultCallback) {
		new ScanOperation(resultCallback).schedule(false);
		// Always true; the scan list arrives later through the callback.
		return true;
	}
	
    static void notifyResult(OperationResult result,
			ResultCallback resultCallback) {
		if (resultCallback != null) {
			resultCallback.onResult(result, null);
		}
	}
    
    

	static final int STATE_IDLE = 0;
	static final int STATE_CONNECTING = 1;
	static final int STATE_CONNECTED = 2;
	static final int STATE_DISCONNECTING = 3;
	
	public final boolean connect(String target, ResultCallback resultCallback) {
		boolean started = true;
		// Refused while a network is held or any operation is in progress. The callback is not
		// called then.
		if (networkId != -1 || target == null || !(state == STATE_IDLE)) {
			Log.d("WifiClientPoint", "connectAp error: mNetworkID = " + networkId);
			started = false;
		} else {
			changeState(STATE_IDLE, STATE_CONNECTING);
			ssid = target;
			// SSIDs are kept in double quotes, so MyAp becomes "MyAp". An already quoted value is
			// kept as is.
			if (!ssid.startsWith("\"")) {
				ssid = "\"" + target + "\"";
			}
			
			new ConnectOperation(this, resultCallback).retry();
		}
		return started;
	}

	public final boolean disconnect() {
		try {
			disconnectNetwork(null);
			// Set to IDLE without any operation. If removal throws, the exception is swallowed,
			// and true is returned either way.
			state = STATE_IDLE;
			notifyResult(OperationResult.SUCCESS, null);
		} catch (Exception e) {
		}
		return true;
	}

	public final boolean isConnected() {
		Log.d("WifiClientPoint", "isWifiConnected :" + networkId);
		return networkId != -1;
	}

	public final boolean isCurrentSsid(String target) {
		// Quoted the same way connect stores ssid, so plain and quoted names both match. A null
		// target throws.
		if (!target.startsWith("\"")) {
			target = "\"" + target + "\"";
		}
		return target.equals(ssid);
	}

	public final boolean releaseConnection(ResultCallback resultCallback) {
		boolean started = false;
		if (networkId != -1 || state == STATE_CONNECTING) {
			state = STATE_DISCONNECTING;
			new DisconnectOperation(this, resultCallback).schedule(false);
			started = true;
		} else {
			// With nothing to release, SUCCESS is reported synchronously, so resultCallback must
			// not be null here.
			resultCallback.onResult(OperationResult.SUCCESS, null);
		} 
		
		return started;
	}
}
