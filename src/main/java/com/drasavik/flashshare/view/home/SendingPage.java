/*
 * Sending side of pairing, which joins the hotspot named in the receiver's QR code. onCreate stops
 * FlashControl receiving and runs ApSearchTask every 1000 ms. onActivityResult takes the SSID from
 * a scanned WiFi QR payload and starts ApConnectTask for it every 2000 ms. handleMessage opens
 * MyResPage when message 2 brings a peer's IPMComEvent and no scan is in progress. On message 3 it
 * stops the timers, ends the ripple, reports a timeout and shows a toast. Its package-visible
 * flags and counters are shared with these helper tasks.
 */
package com.drasavik.flashshare.view.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.ipmsg.IPMComEvent;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.util.AppUtils;
import com.drasavik.flashshare.view.BaseFragment;
import com.drasavik.flashshare.view.SildeActivity;
import com.drasavik.flashshare.view.widget.RippleBackground;
import com.drasavik.flashshare.wifi.RepeatingTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendingPage extends BaseFragment {
    /**
     * Set by newInstance to the page it creates and returned by getInstance.
     */
    public static SendingPage instance = null;
    Runnable connectTimeout;
    private RelativeLayout scanButtonLayout;
    RippleBackground ripple;
    SildeActivity activity = null;
    String remoteAddr = null;
    IPMsg ipMsg = null;
    private RepeatingTask wifiTimer = new RepeatingTask();
    HashMap hostMap = new HashMap();
    List<String> hostList = new ArrayList();
    String connectedApName = "";
    boolean timeoutPosted = false;
    int tickCount = 0;
    boolean connectPending = false;
    boolean finished = false;
    String errorMsg = "";
    String conStatus = "";
    private String clientType = "SEND";
    String conHsType = "";
    /**
     * Set through markScanned and cleared in onCreate and in onActivityResult whatever the result;
     * while it is true, message 2 does not open MyResPage.
     */
    boolean scanned = false;
    /**
     * Makes startReceiving(false) run only once across repeated successful scans; stopSending
     * clears it.
     */
    boolean connecting = false;
    boolean apConnecting = false;

    public static SendingPage getInstance() {
        return instance;
    }

    public static SendingPage newInstance(String ipaddr) {
        SendingPage f = new SendingPage();
        f.remoteAddr = ipaddr;
        instance = f;
        return f;
    }

    public SendingPage() {
        this.ipMsg = IPMsg.getInstance();
    }

    static boolean markScanned(SendingPage page) {
        page.scanned = true;
        return true;
    }

    static boolean markConnecting(SendingPage page) {
        page.connecting = true;
        return true;
    }

    @Override // android.support.v4.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlashControl.getInstance().stopReceiving();
        // A fresh timeout task is made here and again for each successful scan.
        this.connectTimeout = new ResetSendingFlagTask(this);
        this.scanned = false;
        this.wifiTimer.start(1000L, true, new ApSearchTask(this));
        this.pageTag = "SendingPage";
    }

    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity ac = getActivity();
        if (!(ac instanceof SildeActivity)) {
            return null;
        }
        this.activity = (SildeActivity) ac;
        View v = inflater.inflate(R.layout.sending_page, container, false);
        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.str_i_need_send);
        ((Button) v.findViewById(R.id.bt_back)).setOnClickListener(new SendPageBackListener(this));
        this.scanButtonLayout = (RelativeLayout) v.findViewById(R.id.rl_scan_qr_button);
        this.scanButtonLayout.setOnClickListener(new ScanQrListener(this));
        this.ripple = (RippleBackground) v.findViewById(R.id.sending_bg_widget);
        this.ripple.startRippleAnimation();
        return v;
    }

    @Override // android.support.v4.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.scanned = false;
        switch (requestCode) {
            case 1:
                // A cancelled scan, or a result without "WIFI:", falls through to the failure
                // toast.
                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getExtras().getString("result");
                    if (result.startsWith("WIFI:")) {
                        // Take the SSID out of the scanned WiFi QR payload
                        int ssidpos = result.indexOf("S:") + 2;
                        // For WIFI:T:;S:Home;P:; the marker S: is at index 8, so ssidpos is 10,
                        // and the SSID runs up to the semicolon at 14, giving Home. This is the
                        // same layout that ReceivePage.generateQrCode writes.
                        String ssid = result.substring(ssidpos, result.indexOf(";", ssidpos));
                        this.connectTimeout = new ResetSendingFlagTask(this);
                        if (!this.connecting) {
                            // The first successful scan starts FlashControl receiving with false,
                            // and connecting keeps later scans from doing it again.
                            FlashControl.getInstance().startReceiving(false);
                            this.connecting = true;
                        }
                        // connectPending and tickCount are reset before the new timer begins.
                        this.connectPending = false;
                        this.tickCount = 0;
                        // wifiTimer now runs ApConnectTask for the scanned SSID every 2000 ms.
                        this.wifiTimer.start(2000L, true, new ApConnectTask(this, ssid));
                        this.ripple.startRippleAnimation();
                        Toast.makeText(getActivity(), R.string.str_scan_qr_success, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // an unusable scan result counts as a failure
            default:
                // Any request code other than 1 also shows the scan-failure toast.
                Toast.makeText(getActivity(), R.string.str_scan_qr_failure, Toast.LENGTH_LONG).show();
                return;
        }
    }

    @Override // android.support.v4.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        stopSending();
    }

    /**
     * Teardown used by onDestroy and by the timeout message: it removes the pending timeout,
     * cancels the timer, clears connecting and registers a null FlashControl listener.
     */
    public final void stopSending() {
        if (this.connectTimeout != null) {
            this.handler.removeCallbacks(this.connectTimeout);
        }
        this.wifiTimer.cancel();
        this.connecting = false;
        FlashControl.getInstance().registerListener(null);
    }

    @Override // com.drasavik.flashshare.view.BaseFragment
    protected final void handleMessage(Message msg) {
        // Message 2 carries the peer's IPMComEvent in obj; while scanned is set, the message is
        // dropped and connectPending keeps its value.
        if (msg.what == 2) {
            if (!this.scanned) {
                this.activity.replaceFragment(MyResPage.newInstance(this.remoteAddr, (IPMComEvent) msg.obj), this.remoteAddr);
                this.activity.commitPendingTransaction();
                this.connectPending = false;
            }
        } else if (msg.what == 3) {
            // On a timeout the page stays open after teardown, with the ripple stopped and the
            // failure reported.
            stopSending();
            this.ripple.stopRippleAnimation();
            this.conStatus = "connect timer out!";
            this.errorMsg = "connect timer out!";
            reportConnect();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.str_connect_timer_out, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the four connection fields to analytics under flashShareConnect, with the same keys
     * that ReceivePage uses for its timeout.
     */
    final void reportConnect() {
        Map<String, String> dataProperties = new HashMap<>();
        dataProperties.put("errormsg", this.errorMsg);
        dataProperties.put("clientType", this.clientType);
        dataProperties.put("conStatus", this.conStatus);
        dataProperties.put("con_hstype", this.conHsType);
        AppUtils.recordAnalytics(dataProperties, "flashShareConnect");
    }
}
