/*
 * Stand-in for the phone's Wi-Fi radio (a device): a WifiManager that also has the hidden hotspot
 * calls SDK 35 lacks (setWifiApEnabled, isWifiApEnabled, getWifiApConfiguration). A hotspot it
 * opens is a file holding the SSID in the folder the system property flashshare.air names
 * (default <tmp>/flashshare-air); the scan results of every other radio list those files, and
 * joining a listed SSID connects: WifiInfo with that SSID, supplicant COMPLETED, the network id,
 * with the broadcasts a phone sends; the host makes the Wi-Fi NetworkInfo and shows it in its
 * ConnectivityManager (wifiNetwork). A folder that cannot be written refuses the hotspot; the
 * setting flashshare.hotspot.name makes a phone that opens its hotspot only under that name.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WifiRadio extends WifiManager {

    private final Context context;
    private int wifiState = WIFI_STATE_ENABLED;
    private final Map<Integer, WifiConfiguration> networks = new HashMap<Integer, WifiConfiguration>();
    private int nextNetworkId = 0;
    private int chosenNetworkId = -1;
    private WifiInfo info = new WifiInfo();
    private File hotspot;
    private WifiConfiguration hotspotConfig;

    public WifiRadio(Context context) {
        super(context, new IWifiManager.Default(), Looper.getMainLooper());
        this.context = context;
    }

    private static File air() {
        return new File(System.getProperty("flashshare.air",
                new File(System.getProperty("java.io.tmpdir"), "flashshare-air").getPath()));
    }

    public synchronized boolean setWifiEnabled(boolean enabled) {
        int state = enabled ? WIFI_STATE_ENABLED : WIFI_STATE_DISABLED;
        if (state != wifiState) {
            if (!enabled) {
                drop();
            }
            Intent intent = new Intent(WIFI_STATE_CHANGED_ACTION);
            intent.putExtra(EXTRA_PREVIOUS_WIFI_STATE, wifiState);
            intent.putExtra(EXTRA_WIFI_STATE, state);
            wifiState = state;
            context.sendBroadcast(intent);
        }
        return true;
    }

    public synchronized boolean isWifiEnabled() {
        return wifiState == WIFI_STATE_ENABLED;
    }

    public synchronized int getWifiState() {
        return wifiState;
    }

    public synchronized WifiInfo getConnectionInfo() {
        return new WifiInfo(info);
    }

    public synchronized boolean startScan() {
        if (!isWifiEnabled()) {
            return false;
        }
        context.sendBroadcast(new Intent(SCAN_RESULTS_AVAILABLE_ACTION).putExtra(EXTRA_RESULTS_UPDATED, true));
        return true;
    }

    /** The hotspots other radios have open now, while Wi-Fi is on. */
    public synchronized List<ScanResult> getScanResults() {
        List<ScanResult> results = new ArrayList<ScanResult>();
        File[] files = air().listFiles();
        if (!isWifiEnabled() || files == null) {
            return results;
        }
        for (File file : files) {
            String ssid = null;
            try {
                ssid = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
            }
            if (!file.equals(hotspot) && ssid != null && ssid.length() > 0) {
                ScanResult result = new ScanResult();
                result.SSID = ssid;
                result.capabilities = "[ESS]";
                results.add(result);
            }
        }
        return results;
    }

    public synchronized int addNetwork(WifiConfiguration config) {
        if (config.SSID == null) {
            return -1;
        }
        networks.put(nextNetworkId, config);
        return nextNetworkId++;
    }

    public synchronized boolean enableNetwork(int netId, boolean attemptConnect) {
        if (!networks.containsKey(netId)) {
            return false;
        }
        chosenNetworkId = netId;
        if (attemptConnect) {
            reconnect();
        }
        return true;
    }

    public synchronized boolean disableNetwork(int netId) {
        if (info.getNetworkId() == netId) {
            drop();
        }
        if (chosenNetworkId == netId) {
            chosenNetworkId = -1;
        }
        return networks.containsKey(netId);
    }

    public synchronized boolean removeNetwork(int netId) {
        disableNetwork(netId);
        return networks.remove(netId) != null;
    }

    public boolean saveConfiguration() {
        return true;
    }

    public synchronized boolean disconnect() {
        drop();
        return true;
    }

    /** Joins the chosen network when a hotspot with its SSID is listed. */
    public synchronized boolean reconnect() {
        WifiConfiguration config = networks.get(chosenNetworkId);
        if (!isWifiEnabled() || config == null || info.getNetworkId() == chosenNetworkId) {
            return isWifiEnabled();
        }
        String ssid = config.SSID.replaceAll("^\"|\"$", "");
        for (ScanResult result : getScanResults()) {
            if (result.SSID.equals(ssid)) {
                drop();
                info = new WifiInfo();
                info.setSSID(WifiSsid.fromUtf8Text(ssid));
                info.setNetworkId(chosenNetworkId);
                info.setSupplicantState(SupplicantState.COMPLETED);
                announce(SupplicantState.COMPLETED);
                break;
            }
        }
        return true;
    }

    private void drop() {
        if (info.getNetworkId() != -1) {
            info = new WifiInfo();
            announce(SupplicantState.DISCONNECTED);
        }
    }

    private void announce(SupplicantState state) {
        context.sendBroadcast(new Intent(SUPPLICANT_STATE_CHANGED_ACTION).putExtra(EXTRA_NEW_STATE, (Parcelable) state));
        context.sendBroadcast(new Intent(NETWORK_STATE_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO, wifiNetwork(info.getNetworkId() != -1))
                .putExtra(EXTRA_WIFI_INFO, getConnectionInfo()));
    }

    /** The Wi-Fi network in the given state, as the host's ConnectivityManager now reports it. */
    protected abstract NetworkInfo wifiNetwork(boolean connected);

    public synchronized boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (enabled) {
            // A phone whose owner fixed its hotspot's name (flashshare.hotspot.name) opens it under that name.
            if (System.getProperty("flashshare.hotspot.name") != null) {
                config = new WifiConfiguration();
                config.SSID = System.getProperty("flashshare.hotspot.name");
            }
            try {
                air().mkdirs();
                if (hotspot == null) {
                    hotspot = File.createTempFile("hotspot", ".ssid", air());
                    hotspot.deleteOnExit();
                }
                Files.write(hotspot.toPath(), config.SSID.getBytes(StandardCharsets.UTF_8));
                hotspotConfig = config;
            } catch (IOException e) {
                hotspot = null;
                announceHotspot(WIFI_AP_STATE_FAILED);
                return false;
            }
            announceHotspot(WIFI_AP_STATE_ENABLED);
        } else if (hotspot != null) {
            hotspot.delete();
            hotspot = null;
            announceHotspot(WIFI_AP_STATE_DISABLED);
        }
        return true;
    }

    private void announceHotspot(int state) {
        context.sendBroadcast(new Intent(WIFI_AP_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_AP_STATE, state));
    }

    public synchronized boolean isWifiApEnabled() {
        return hotspot != null;
    }

    public synchronized WifiConfiguration getWifiApConfiguration() {
        return hotspotConfig;
    }
}
