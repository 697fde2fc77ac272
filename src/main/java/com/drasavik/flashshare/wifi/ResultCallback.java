/*
 * Receives an operation's outcome with optional data, such as the scan result list.
 */
package com.drasavik.flashshare.wifi;

import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;

public interface ResultCallback {
	void onResult(OperationResult result, Object data);
}
