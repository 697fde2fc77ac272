/*
 * Removes the client's network on the operation thread. Then, on the main handler, it moves the
 * client from DISCONNECTING to IDLE and reports to the callback, which may be null.
 */
package com.drasavik.flashshare.wifi;

final class DisconnectOperation extends AsyncOperation {

	final WifiClientPoint client;
	final ResultCallback resultCallback;

	DisconnectOperation(WifiClientPoint client, ResultCallback resultCallback) {
		super();
		this.client = client;
		this.resultCallback = resultCallback;
	}
	
	@Override
	public final void onComplete(OperationResult result, Object data) {
		client.changeState(WifiClientPoint.STATE_DISCONNECTING, 
				WifiClientPoint.STATE_IDLE);
		WifiClientPoint.notifyResult(result, resultCallback);
	}
	
	@Override
	public final void doAction() throws AsyncOperationException {
		client.disconnectNetwork(this);
		complete(OperationResult.SUCCESS, null);
	}
}
