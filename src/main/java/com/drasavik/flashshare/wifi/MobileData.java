/*
 * Reads and toggles the mobile data switch by calling getMobileDataEnabled and
 * setMobileDataEnabled on ConnectivityManager through reflection. init must run first to fetch the
 * manager.
 */
package com.drasavik.flashshare.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.lang.reflect.Method;

public final class MobileData {
	
	private static ConnectivityManager connectivityManager = null; 
	
	public static void init(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	// Reads the mobile data setting through reflection.
	public static boolean isMobileDataEnabled() {
		// Any failure leaves false, including a missing method or a manager that was never set.
		boolean mobileDataEnabled = false; // Assume disabled
	    try
	    {
	        Class<?> cmClass = connectivityManager.getClass();
	        Method method = cmClass.getMethod("getMobileDataEnabled");
	        mobileDataEnabled = (Boolean)method.invoke(connectivityManager);
	    }
	    catch (Exception ex)
	    {
	    	Log.v("isGprsEnabled", ex.getCause() +"");
	    }
	    return mobileDataEnabled;
	}
	
	// Changes the mobile data setting through reflection.
	public static boolean setMobileDataEnabled(boolean mobileDataEnabled) {
		// false only means the reflective call threw. true does not confirm that the setting
		// changed.
		boolean success = true;
	    try
	    {
	        Class<?> cmClass = connectivityManager.getClass();
	        // Boolean.TYPE selects the primitive boolean parameter, which the boxed Boolean class
	        // would not match.
	        Method method = cmClass.getMethod("setMobileDataEnabled", Boolean.TYPE);
	        method.invoke(connectivityManager, mobileDataEnabled);
	    }
	    catch (Exception ex)
	    {
	    	Log.v("setGprsEnabled", "" + ex.getCause());
	    	success = false;
	    }
	    return success;
	}
}
