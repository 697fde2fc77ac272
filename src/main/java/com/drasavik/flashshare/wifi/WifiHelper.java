/*
 * Static wrapper around an Android WifiManager for joining networks, switching wifi and the
 * hotspot, and finding a broadcast address. init must run before anything else: it stores the
 * context and manager, sets the never-sleep policy, takes a full wifi lock and reads the hidden
 * WIFI_AP_STATE_* constants. Blocking methods take an AsyncOperation and poll state in a busy
 * loop, calling checkTimeout on each pass, so they return only on success or when checkTimeout
 * throws. Hotspot control goes through reflective calls to hidden WifiManager methods, with an
 * extra profile step on HTC models. The apSwitching flag is shared between setHotspotEnabled and
 * isHotspotOn.
 */
package com.drasavik.flashshare.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public final class WifiHelper {
    /**
     * Set by init and used by every other method, so calls before init fail on the null manager.
     */
    private static WifiManager wifiManager = null;

    private static Context context = null;
    /**
     * Created and acquired in init; releaseWifiLock is the only place that releases it.
     */
    private static WifiManager.WifiLock wifiLock = null;

    /**
     * Filled by init from WifiManager's hidden fields of the same names; a field that can't be
     * read fails the JUnit assertion in readWifiApStateConstant.
     */
    public static int apStateDisabling, apStateDisabled, apStateEnabling,
                        apStateEnabled, apStateFailed;

    /**
     * Set while a hotspot enable is in progress and cleared once it completes or fails, so isHotspotOn
     * reports the hotspot as on during the switch.
     */
    private static boolean apSwitching = false;

    /**
     * Connect to a network specified by a configuration.
     * @param operation operation that is responsible for monitoring timeouts.
     * @param config configuration of the wifi to connect to.
     * @return wifi network id of the connected network.
     * @throws AsyncOperation.AsyncOperationException
     */
    public static int connectToNetwork(AsyncOperation operation, WifiConfiguration config) throws AsyncOperation.AsyncOperationException {
        // -1 is the failure value: it is returned when addNetwork or enableNetwork fails.
        int result = -1;

        int currentNetworkId = -1;
        // Expected in quoted form, because the current SSID is quoted before the two are compared.
        String escapedSSID = config.SSID;

        // The existing connection is reused only when its SSID, in its quoted form, equals
        // config.SSID. In that case nothing is added or enabled.
        if (escapedSSID != null && isWifiConnected()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getSSID() != null) {
                String currentSSID = info.getSSID();
                if (!currentSSID.startsWith("\"")) {
                    // For example, MyNet becomes "MyNet", matching a config.SSID of "\"MyNet\"".
                    currentSSID = "\"" + currentSSID + "\"";
                }
                if (currentSSID.equals(escapedSSID)) {
                    currentNetworkId = info.getNetworkId();
                }
            }
        }

        int netId = currentNetworkId;
        if (netId != -1) {
            // Already connected to the target, so its id is returned without adding a config or
            // waiting.
            result = netId;
        } else {
            // Any other network that is currently known is dropped before the new config is added.
            netId = getCurrentNetworkId();
            if (netId != -1) {
                // Disconnect from the current network first.
                wifiManager.disconnect();
            }

            // addNetwork returns -1 on failure, and result then stays -1.
            netId = wifiManager.addNetwork(config);
            if (netId == -1) {
                Log.i("WifiManagerEx", "addNetwork error!");
            } else {
                boolean enableNetworkResult = wifiManager.enableNetwork(netId, true);
                if (!enableNetworkResult) {
                    // The config that was just added is removed, so a failed enable leaves no
                    // stored entry behind.
                    wifiManager.removeNetwork(netId);
                    Log.i("WifiManagerEx", "enableNetwork error!");
                    netId = -1;
                } else {
                    wifiManager.reconnect();
                    result = netId;

                    // With a null operation the id is returned right after reconnect, before the
                    // link is up.
                    if (operation != null) {
                        while (true) {
                            String targetSsid = config.SSID;
                            boolean isSuccess = false;
                            // A non-null value needs both a COMPLETED supplicant state and a
                            // connected wifi NetworkInfo.
                            WifiInfo wifiInfo = getConnectedWifiInfo();
                            if (wifiInfo != null) {
                                String connectedSsid = wifiInfo.getSSID();

                                if (connectedSsid != null) {
                                    // Compare SSIDs in their quoted form.
                                    if (!connectedSsid.startsWith("\"")) {
                                        connectedSsid = "\"" + connectedSsid + "\"";
                                    }
                                    if (connectedSsid.equals(targetSsid)) {
                                        isSuccess = true;
                                    }
                                }
                            }

                            if (isSuccess) {
                                break;
                            }
                            // The loop exits only on an SSID match or when this throws on timeout.
                            operation.checkTimeout();
                        }
                    }
                }
            }
        }

        return result;
    }

    private static int readWifiApStateConstant(String fieldName) {
        int result = -1;

        try {
            // Looks up the static int constant on WifiManager. Field.get ignores its argument for
            // static fields.
            Field apStateField = WifiManager.class.getDeclaredField(fieldName);
            result = (Integer)apStateField.get(WifiManager.class);
        } catch (Exception e) {
            e.printStackTrace();
            junit.framework.Assert.assertTrue(false);
        }

        return result;
    }

    /**
     * Returns the first non-empty list. A null or empty result keeps polling, and results from any
     * earlier scan also count.
     */
    public static List<ScanResult> waitForScanResults(AsyncOperation operation) throws AsyncOperation.AsyncOperationException {
        while (true) {
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null && results.size() > 0) {
                return results;
            }
            operation.checkTimeout();
        }
    }

    public static void releaseWifiLock() {
        // Checking isHeld first makes a second call do nothing.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public static void enableNetwork(int netId) {
        // -1, the failure id from connectToNetwork, is ignored. Passing true disables the other
        // configured networks.
        if (netId != -1) {
            wifiManager.enableNetwork(netId, true);
        }
    }

    public static void init(Context context, WifiManager wifiManager) {
        WifiHelper.context = context;
        WifiHelper.wifiManager = wifiManager;
        // The never-sleep policy keeps wifi on while the screen is off.
        Settings.System.putInt(context.getContentResolver(), "wifi_sleep_policy", Settings.System.WIFI_SLEEP_POLICY_NEVER);

        // The lock is held from here until releaseWifiLock.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
        // A lock is acquired only when it isn't already held.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        // Read at runtime from hidden fields, so callers compare hotspot states against these
        // values.
        apStateDisabling = readWifiApStateConstant("WIFI_AP_STATE_DISABLING");
        apStateDisabled = readWifiApStateConstant("WIFI_AP_STATE_DISABLED");
        apStateEnabling = readWifiApStateConstant("WIFI_AP_STATE_ENABLING");
        apStateEnabled = readWifiApStateConstant("WIFI_AP_STATE_ENABLED");
        apStateFailed = readWifiApStateConstant("WIFI_AP_STATE_FAILED");
    }

    public static void setOpenNetwork(WifiConfiguration config) {
        // KeyMgmt.NONE marks the network as open.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    public static void removeNetwork(AsyncOperation operation, int networkId) throws AsyncOperation.AsyncOperationException {
        // Disables the network, removes it, then saves the configuration so the removal persists.
        // With an operation, it then waits until no wifi connection is up on any network, not only
        // the removed one.
        if (networkId != -1) {
            wifiManager.disableNetwork(networkId);
            wifiManager.removeNetwork(networkId);
            wifiManager.saveConfiguration();

            if (operation != null) {
                while (true) {
                    if (!isWifiConnected())
                        break;
                    operation.checkTimeout();
                }
            }
        }
    }

    /**
     * The result of applyWifiApState is ignored, so a failed request is seen only as a timeout in
     * the wait loop. If the enabled hotspot carries a different SSID, it is switched off again and
     * AsyncOperationException(REASON_SET_AP_NAME_FAILED) is thrown.
     */
    public static void setHotspotEnabled(AsyncOperation operation, WifiConfiguration config, boolean enable) throws AsyncOperation.AsyncOperationException {
        // Requests the change first; apSwitching is raised only after the request.
        applyWifiApState(config, enable);
        // While this is true, isHotspotOn reports the hotspot as on even though isWifiApEnabled is
        // still false.
        apSwitching = enable;

        if (operation != null) {
            try {
                // isWifiApEnabled returns false when reflection fails, so an enable request then
                // waits until checkTimeout throws.
                while (isWifiApEnabled() != enable) {
                    operation.checkTimeout();
                }
            } finally {
                // Clears the flag even when checkTimeout throws, so a timeout can't leave
                // isHotspotOn stuck at true.
                apSwitching = false;
            }
        }

        // Covers the case of a null operation, so apSwitching is true at most during the wait
        // loop.
        if (enable) {
            apSwitching = false;
        }

        // Null when the hidden getter is missing or fails, and the SSID check is then skipped.
        WifiConfiguration hotspotConfig = getApConfiguration();
        if (enable && hotspotConfig != null && hotspotConfig.SSID != null) {
            // An exact string comparison: the SSIDs are not quoted first.
            boolean differentHotspotProperties = !hotspotConfig.SSID.equals(config.SSID);

            if (differentHotspotProperties) {
                applyWifiApState(config, false);
                throw new AsyncOperation.AsyncOperationException(AsyncOperation.AsyncOperationException.REASON_SET_AP_NAME_FAILED);
            }
        }
    }

    public static void setWifiEnabled(AsyncOperation operation, boolean enabled) throws AsyncOperation.AsyncOperationException {
        // The request's return value is ignored; success is judged only by polling isWifiEnabled.
        wifiManager.setWifiEnabled(enabled);

        if (operation != null) {
            boolean isEnabled;
            do {
                isEnabled = wifiManager.isWifiEnabled();
                if (isEnabled != enabled) {
                    operation.checkTimeout();
                } else {
                    break;
                }
            } while (true);
        }
    }

    private static void setPrivateIntField(Object target, String name, int value) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField searches only the object's runtime class, not its superclasses. Access
        // is switched back off after the write.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(target, value);
        field.setAccessible(false);
    }

    private static void setPrivateStringField(Object target, String name, String value) throws IllegalAccessException, NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
        field.setAccessible(false);
    }

    private static boolean applyWifiApState(WifiConfiguration config, boolean enabled) {
        boolean isSuccess = false;

        try {
            // Resolves the hidden setWifiApEnabled(WifiConfiguration, boolean) at runtime. Any
            // exception in this block leaves the result false.
            Method setWifiApEnabledMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);

            // Case-insensitive check that the model name starts with the three letters HTC. The
            // profile is set only when enabling.
            if (enabled && android.os.Build.MODEL.substring(0, 3).equalsIgnoreCase("HTC")) {
                applyHtcApProfile(config);
            }

            isSuccess = (Boolean)setWifiApEnabledMethod.invoke(wifiManager, config, enabled);
        } catch (Exception e) { }

        return isSuccess;
    }

    public static boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Copies the SSID, and the key when there is one, into the private mWifiApProfile object on
     * config. It also turns DHCP on and sets both connection limits to 8. Returns false when the
     * field is missing, the profile is null, or any write fails.
     */
    private static boolean applyHtcApProfile(WifiConfiguration config) {
        boolean isSuccess = false;

        try {
            Field wifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            wifiApProfileField.setAccessible(true);
            Object wifiApProfileObj = wifiApProfileField.get(config);
            wifiApProfileField.setAccessible(false);

            if (wifiApProfileObj != null) {
                setPrivateStringField(wifiApProfileObj, "SSID", config.SSID);

                // A null or empty preSharedKey makes the profile open. Otherwise secureType is
                // copied from the profile's own WPA2 field value.
                if (config.preSharedKey == null || config.preSharedKey.isEmpty()) {
                    setPrivateStringField(wifiApProfileObj, "secureType", "open");
                }
                else {
                    setPrivateStringField(wifiApProfileObj, "key", config.preSharedKey);

                    Field WPA2Field = wifiApProfileObj.getClass().getDeclaredField("WPA2");
                    WPA2Field.setAccessible(true);
                    Object wpa2Value = WPA2Field.get(wifiApProfileObj);
                    WPA2Field.setAccessible(false);

                    setPrivateStringField(wifiApProfileObj, "secureType", (String)wpa2Value);
                }

                setPrivateIntField(wifiApProfileObj, "dhcpEnable", 1);
                setPrivateIntField(wifiApProfileObj, "maxConns", 8);
                setPrivateIntField(wifiApProfileObj, "maxDhcpClients", 8);

                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    public static boolean isWifiActive() {
        int wifiState = wifiManager.getWifiState();
        // Wifi that is still switching on counts as active.
        return wifiManager.isWifiEnabled() || wifiState == WifiManager.WIFI_STATE_ENABLING;
    }

    public static boolean startScan() {
        return wifiManager.startScan();
    }

    public static boolean isWifiApEnabled() {
        boolean isEnabled = false;

        try {
            // Calls the hidden isWifiApEnabled; any failure in the lookup or the call reads as
            // off.
            Method isWifiApEnabledMethod = wifiManager.getClass().getMethod("isWifiApEnabled");
            isEnabled = (Boolean)isWifiApEnabledMethod.invoke(wifiManager);
        } catch (Exception e) { }

        return isEnabled;
    }

    public static boolean isHotspotOn() {
        boolean result = false;

        try {
            // Combines the reported hotspot state with the apSwitching flag that setHotspotEnabled
            // sets.
            result = isWifiApEnabled() || apSwitching;
        } catch (Exception e) { }

        return result;
    }

    public static String getMacAddress() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // May return null; SsidGenerator falls back to random digits in that case.
        return wifiInfo.getMacAddress();
    }

    public static int getCurrentNetworkId() {
        int netId = -1;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null && info.getSSID() != null) {
            // Unlike getConnectedWifiInfo, this needs no completed connection, only connection
            // info with a non-null SSID.
            netId = info.getNetworkId();
        }
        return netId;
    }

    /**
     * Resolves the address in this order: the system property, then the first broadcast address on
     * a non-loopback interface, then a fixed address. Any exception gives null.
     */
    public static InetAddress getBroadcastAddress() {
        InetAddress address;

        try {
            // The setting flashshare.broadcast, when set, gives the address (loopback for runs on
            // one machine, the veth broadcast for two instances in network namespaces).
            String setting = System.getProperty("flashshare.broadcast");
            if (setting != null) return InetAddress.getByName(setting);

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();

                if (network.isLoopback())
                {
                    continue;
                }

                List<InterfaceAddress> addresses = network.getInterfaceAddresses();

                if (addresses.size() > 0) {
                    for (InterfaceAddress addr : addresses) {
                        // Only IPv4 interface addresses carry a broadcast address; IPv6 entries
                        // return null here and are skipped.
                        if (addr.getBroadcast() != null)
                        {
                            return addr.getBroadcast();
                        }
                    }
                }
            }

            address = InetAddress.getByName("192.168.43.255");

        } catch (Exception ex) {
            address = null;
            ex.printStackTrace();
        }

        return address;
    }

    private static WifiConfiguration getApConfiguration() {
        try {
            Method getWifiApConfigurationMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            // Null on any reflective failure, so callers treat that the same as having no
            // configuration.
            return (WifiConfiguration)getWifiApConfigurationMethod.invoke(wifiManager);
        } catch (Exception e) {
            return null;
        }
    }

    private static WifiInfo getConnectedWifiInfo() {
        WifiInfo info = wifiManager.getConnectionInfo();

        if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) {
            ConnectivityManager connectivityManager;

            // The supplicant state alone isn't enough; ConnectivityManager must also report the
            // wifi network as connected.
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
            {
                return info;
            }
        }

        return null;
    }

    private static boolean isWifiConnected() {
        return getConnectedWifiInfo() != null;
    }

}
