/*
 * Turns the hotspot off on the operation thread. Then, on the main handler, WifiApPoint.finish
 * resets the point to idle and reports the result.
 */
package com.drasavik.flashshare.wifi;

final class ApStopOperation extends AsyncOperation {

	final WifiApPoint apPoint;
	final ResultCallback resultCallback;

	ApStopOperation(WifiApPoint apPoint, ResultCallback resultCallback) {
		super();
		this.apPoint = apPoint;
		this.resultCallback = resultCallback;
	}
	
	@Override
	public final void onComplete(OperationResult result, Object data) {
		apPoint.finish(result, resultCallback);
	}
	
	@Override
	public final void doAction() throws AsyncOperationException {
		WifiApPoint.switchHotspotOff(this);
		complete(OperationResult.SUCCESS, null);
	}
}
