/*
 * Callback interface with one method taking a WifiPoint.NetworkError value.
 */
package com.drasavik.flashshare.wifi;

public abstract interface NetworkErrorListener
{
    public abstract void onNetworkError(WifiPoint.NetworkError e);
}
