package com.drasavik.flashshare.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.os.Looper;

import com.drasavik.flashshare.WifiStandIn;
import com.drasavik.flashshare.wifi.AsyncOperation.OperationResult;
import com.drasavik.flashshare.wifi.ResultCallback;
import com.drasavik.flashshare.wifi.SsidGenerator;
import com.drasavik.flashshare.wifi.WifiClientPoint;
import com.drasavik.flashshare.wifi.WifiController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HotspotControllerTest {

    @Rule
    public TemporaryFolder air = new TemporaryFolder();

    /** Records what the controller reports, running the main looper meanwhile (10 s at most). */
    static class Outcome implements HotspotListener, ResultCallback {
        volatile Object result;

        public void onSuccess() { result = "success"; }
        public void onFailure() { result = "failure"; }
        public void onDisconnected() { result = "disconnected"; }
        public void onResult(OperationResult operationResult, Object data) { result = data; }

        Object await() throws InterruptedException {
            for (int i = 0; i < 200 && result == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return result;
        }
    }

    @Test
    public void aHotspotOpenedOnOnePhoneIsScannedAndJoinedOnAnother() throws Exception {
        System.setProperty("flashshare.air", air.getRoot().getPath());
        Application app = RuntimeEnvironment.getApplication();
        HotspotController hotspots = HotspotController.getInstance();
        WifiStandIn.install(app);
        WifiController.init(app);
        Outcome opened = new Outcome();
        hotspots.setApListener(opened);
        hotspots.createHotspot("alice");
        assertEquals("success", opened.await());
        String ssid = SsidGenerator.getCurrentSsid();
        assertTrue(ssid.endsWith("-alice"));

        // The other phone, with its own radio.
        WifiStandIn.install(app);
        WifiController.init(app);
        Outcome scan = new Outcome();
        WifiClientPoint.scanAps(scan);
        List<ScanResult> found = SsidGenerator.filterOwnNetworks((List<ScanResult>) scan.await());
        assertEquals(ssid, found.get(0).SSID);
        Outcome joined = new Outcome();
        hotspots.setClientListener(joined);
        hotspots.connectWifiClient(ssid);
        assertEquals("success", joined.await());
        assertTrue(((WifiClientPoint) WifiController.getCurrentPoint()).isCurrentSsid(ssid));
    }
}
