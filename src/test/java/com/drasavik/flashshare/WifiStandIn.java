package com.drasavik.flashshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

import standin.WifiRadio;

/** Installs the Wi-Fi radio stand-in (stubs/standin) as the phone's wifi service. */
public final class WifiStandIn {

    public static WifiRadio install(Application app) {
        WifiRadio radio = radio(app);
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, radio);
        return radio;
    }

    /** A radio of its own: this phone's, or another phone's in the same air. */
    public static WifiRadio radio(final Application app) {
        return new WifiRadio(app) {
            protected NetworkInfo wifiNetwork(boolean connected) {
                NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
                return wifi;
            }
        };
    }
}
