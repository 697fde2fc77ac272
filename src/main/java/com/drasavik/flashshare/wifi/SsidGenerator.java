package com.drasavik.flashshare.wifi;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class SsidGenerator {
    /**
     * Empty until generateSsid first runs; afterwards holds the last SSID generated.
     */
    private static String currentSsid = "";

    public static String getCurrentSsid() {
        return currentSsid;
    }

    /**
     * Generate the SSID for this device's network.
     * Format: JXXXX-content, truncated to 32 characters.
     * XXXX: taken from the MAC address, or random hex digits if it is unavailable.
     *
     * @return SSID
     */
    public static String generateSsid(String content) {
        String ssid = "J";
        String macAddress = WifiHelper.getMacAddress();
        if (macAddress != null) {
            macAddress = macAddress.replace(":", "");
            // For "aa:bb:cc:dd:ee:ff" the colons are stripped to "aabbccddeeff", and characters
            // 8..11 give "eeff". A stripped MAC shorter than 12 characters throws.
            ssid += macAddress.substring(8, 12);
        } else {
            // nextInt() % 65535 lies in -65534..65534, so abs gives 0..65534, which is always four
            // hex digits. This keeps '-' at index 5.
            int randInt = Math.abs(new Random().nextInt() % 65535);
            ssid += String.format("%04X", randInt);
        }
        ssid += "-" + content;

        // 32 is the SSID length limit. With the 6-character prefix, 26 characters of content are
        // kept.
        if (ssid.length() > 32) {
            ssid = ssid.substring(0, 32);
        }
        currentSsid = ssid;
        return ssid;
    }

    /**
     * From scanResults, return only those networks that match this app's SSID naming.
     * @param scanResults results from startScan().
     * @return subset of scanResults.
     */
    public static List<ScanResult> filterOwnNetworks(List<ScanResult> scanResults) {
        List<ScanResult> result = new ArrayList<ScanResult>();

        for (ScanResult scanResult : scanResults) {
            // Matches the generateSsid layout: 'J', four characters, then '-' at index 5. A length
            // over 6 requires at least one content character.
            boolean isOurNetwork = scanResult.SSID.startsWith("J")
                    && scanResult.SSID.length() > 6
                    && scanResult.SSID.substring(5, 6).equals("-");

            if (isOurNetwork) {
                result.add(scanResult);
            }
        }
        return result;
    }
}
