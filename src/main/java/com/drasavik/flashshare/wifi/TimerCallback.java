/*
 * Called by RepeatingTask on the main handler each time its delay elapses.
 */
package com.drasavik.flashshare.wifi;

public interface TimerCallback {
	public void onTick();
}
