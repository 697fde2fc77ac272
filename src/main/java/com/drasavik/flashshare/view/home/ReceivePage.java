/*
 * Receiving side of pairing, which ends by showing a QR code with the hotspot SSID for the sender
 * to scan. onCreate stops FlashControl receiving, registers a PeerFoundListener and runs
 * ApCreateTask every 1000 ms. onApCreateResult records the hotspot outcome and posts message 4
 * while a wait dialog shows. handleMessage opens NetResPage when message 1 brings a peer address,
 * treats message 3 as a connect timeout, and on message 4 either shows the QR code or goes back to
 * HomePage. The helper classes share apCreating, apCreated and connecting.
 */
package com.drasavik.flashshare.view.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.drasavik.flashshare.R;
import com.drasavik.flashshare.control.FlashControl;
import com.drasavik.flashshare.hotspot.HotspotController;
import com.drasavik.flashshare.ipmsg.IPMAddress;
import com.drasavik.flashshare.ipmsg.IPMsg;
import com.drasavik.flashshare.log.Logger;
import com.drasavik.flashshare.util.AppUtils;
import com.drasavik.flashshare.util.Prefs;
import com.drasavik.flashshare.view.BaseFragment;
import com.drasavik.flashshare.view.SildeActivity;
import com.drasavik.flashshare.view.widget.RippleBackground;
import com.drasavik.flashshare.wifi.RepeatingTask;
import com.drasavik.flashshare.wifi.SsidGenerator;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ReceivePage extends BaseFragment {
    /**
     * Set by newInstance to the page it creates, so code outside the fragment can reach the latest
     * one.
     */
    public static ReceivePage instance = null;
    /**
     * A ResetWaitTask posted on the handler elsewhere; it is removed before any connect result is
     * acted on and in stopReceiving.
     */
    Runnable connectTimeout;
    private ImageView qrImage;
    private RelativeLayout qrButtonLayout;
    private RelativeLayout qrCodeLayout;
    private RippleBackground ripple;
    SildeActivity activity = null;
    /**
     * Passed on to NetResPage or HomePage both as an argument and as the fragment tag.
     */
    String remoteAddr = null;
    private IPMsg ipMsg = null;
    RepeatingTask wifiTimer = new RepeatingTask();
    /**
     * Counters used by the helper tasks; onApCreateResult resets both to 0 when the hotspot is
     * created.
     */
    int retryCount = 0;
    int tickCount = 0;
    /**
     * True from a creation request until its result arrives; onConnectResult requests no new
     * hotspot while this flag or apCreated is set.
     */
    boolean apCreating = false;
    boolean apCreated = false;
    boolean timeoutPosted = false;
    /**
     * errorMsg, conStatus, clientType and conHsType are the analytics properties sent on a connect
     * timeout; clientType stays RECEIVE, and conHsType is never assigned after its empty start.
     */
    String errorMsg = "";
    private String conStatus = "";
    private String clientType = "RECEIVE";
    private String conHsType = "";
    /**
     * When this dialog is non-null and showing, onApCreateResult posts message 4, and
     * onConnectResult dismisses the dialog and clears it.
     */
    ProgressDialog progressDialog = null;
    boolean connecting = false;

    public static ReceivePage newInstance(String ipaddr) {
        ReceivePage f = new ReceivePage();
        f.remoteAddr = ipaddr;
        instance = f;
        return f;
    }

    public ReceivePage() {
        this.ipMsg = IPMsg.getInstance();
    }

    /**
     * Encodes the payload as a 350 by 350 QR matrix with a UTF-8 hint and copies it into an ARGB
     * bitmap row by row, black for set modules and white for the rest. For example, module x=2,
     * y=1 goes to index 1*350+2 = 352. If encoding fails, the stack trace is printed and the image
     * view keeps what it had.
     */
    final void generateQrCode() {
        try {
            // WiFi QR payload of an open network carrying the hotspot SSID
            String content = "WIFI:T:;S:" + SsidGenerator.getCurrentSsid() + ";P:;";
            BitMatrix matrix1 = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 350, 350);
            System.out.println("w:" + matrix1.getWidth() + "h:" + matrix1.getHeight());
            Hashtable<EncodeHintType, String> hst = new Hashtable<>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 350, 350, hst);
            int[] data = new int[350 * 350];
            for (int y = 0; y < 350; y++) {
                for (int x = 0; x < 350; x++) {
                    if (bitMatrix.get(x, y)) {
                        data[(y * 350) + x] = Color.BLACK;
                    } else {
                        data[(y * 350) + x] = Color.WHITE;
                    }
                }
            }
            Bitmap img = Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888);
            img.setPixels(data, 0, 350, 0, 0, 350, 350);
            this.qrImage.setImageBitmap(img);
        } catch (WriterException e1) {
            e1.printStackTrace();
        }
    }

    // Receives the outcome of creating the access point
    static void onApCreateResult(ReceivePage page, boolean success) {
        // apCreating is cleared first, so after a failed attempt onConnectResult can ask for the
        // hotspot again.
        page.apCreating = false;
        Logger.log("\u521b\u5efaap\u7ed3\u679c:" + success);
        if (success) {
            // Only on success are the counters reset and the timer cancelled; after a failure the
            // timer keeps running.
            page.apCreated = true;
            page.tickCount = 0;
            page.retryCount = 0;
            page.wifiTimer.cancel();
        }
        // Message 4 is posted only while the wait dialog is up, so a result that comes without the
        // dialog just updates the flags.
        if (page.progressDialog != null && page.progressDialog.isShowing()) {
            page.handler.obtainMessage(4, "").sendToTarget();
        }
    }

    static boolean markConnecting(ReceivePage page) {
        page.connecting = true;
        return true;
    }

    static boolean markApCreating(ReceivePage page) {
        page.apCreating = true;
        return true;
    }

    @Override // android.support.v4.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlashControl.getInstance().stopReceiving();
        this.connectTimeout = new ResetWaitTask(this);
        FlashControl.getInstance().stopReceiving();
        // The listener gets this page; stopReceiving later registers null in its place.
        FlashControl.getInstance().registerListener(new PeerFoundListener(this));
        // Starts a 1000 ms timer driven by ApCreateTask. onApCreateResult cancels it once the
        // hotspot exists.
        this.wifiTimer.start(1000L, true, new ApCreateTask(this));
    }

    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity ac = getActivity();
        if (!(ac instanceof SildeActivity)) {
            return null;
        }
        this.activity = (SildeActivity) ac;
        View v = inflater.inflate(R.layout.receive_page, container, false);
        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.str_i_need_recv);
        Button backButton = (Button) v.findViewById(R.id.bt_back);
        backButton.setOnClickListener(new ReceivePageBackListener(this));
        this.qrCodeLayout = (RelativeLayout) v.findViewById(R.id.rl_qr_code);
        this.qrImage = (ImageView) v.findViewById(R.id.iv_qr_code);
        this.qrButtonLayout = (RelativeLayout) v.findViewById(R.id.rl_qr_button);
        this.qrButtonLayout.setOnClickListener(new WaitDialogListener(this));
        this.ripple = (RippleBackground) v.findViewById(R.id.sending_bg_widget);
        this.ripple.startRippleAnimation();
        return v;
    }

    @Override // android.support.v4.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        stopReceiving();
    }

    /**
     * Shared teardown, also called from onDestroy: it drops a pending connect timeout, stops the
     * repeating timer, clears connecting and replaces the FlashControl listener with null.
     */
    public final void stopReceiving() {
        if (this.connectTimeout != null) {
            this.handler.removeCallbacks(this.connectTimeout);
        }
        this.wifiTimer.cancel();
        this.connecting = false;
        FlashControl.getInstance().registerListener(null);
    }

    /**
     * If no hotspot exists and none is being created, this requests one with the stored user name
     * and sets WifiLinkReceiveListener, leaving the QR code hidden. Otherwise it swaps the button
     * for the QR panel, dismisses any wait dialog and draws the code.
     */
    final void onConnectResult() {
        if (this.connectTimeout != null) {
            this.handler.removeCallbacks(this.connectTimeout);
        }
        if (!this.apCreated && !this.apCreating) {
            HotspotController controller = HotspotController.getInstance();
            String userName = Prefs.getUserName();
            controller.createHotspot(userName);
            controller.setApListener(new WifiLinkReceiveListener(this));
            return;
        }
        this.ripple.stopRippleAnimation();
        this.qrButtonLayout.setVisibility(View.GONE);
        this.qrCodeLayout.setVisibility(View.VISIBLE);
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        generateQrCode();
    }

    @Override // android.support.v4.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override // com.drasavik.flashshare.view.BaseFragment
    protected final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // msg.obj must be an IPMAddress; the timeout is removed first so that it cannot
                // fire after the page has been replaced.
                IPMAddress addr = (IPMAddress) msg.obj;
                if (this.connectTimeout != null) {
                    this.handler.removeCallbacks(this.connectTimeout);
                }
                // remoteAddr becomes NetResPage's user name and is also used as the fragment tag.
                this.activity.replaceFragment(NetResPage.newInstance(this.remoteAddr, addr), this.remoteAddr);
                this.activity.commitPendingTransaction();
                return;
            case 3:
                if (this.connectTimeout != null) {
                    this.handler.removeCallbacks(this.connectTimeout);
                }
                // A timeout is reported under the flashShareConnect event, and onConnectResult
                // then still goes on to the hotspot or QR step.
                this.conStatus = "connect timer out!";
                this.errorMsg = "connect timer out!";
                Map<String, String> dataProperties = new HashMap<>();
                dataProperties.put("errormsg", this.errorMsg);
                dataProperties.put("clientType", this.clientType);
                dataProperties.put("conStatus", this.conStatus);
                dataProperties.put("con_hstype", this.conHsType);
                AppUtils.recordAnalytics(dataProperties, "flashShareConnect");
                // getActivity returns null once the fragment is detached, so the toast is skipped
                // in that case.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.str_connect_timer_out, Toast.LENGTH_LONG).show();
                }
                onConnectResult();
                return;
            case 4:
                // Message 4 follows an AP result: success goes on to show the QR code, and failure
                // shows a toast and returns to HomePage with the same address.
                if (this.apCreated) {
                    onConnectResult();
                    return;
                } else {
                    Toast.makeText(this.activity, R.string.str_create_ap_failed, Toast.LENGTH_SHORT).show();
                    this.activity.replaceFragment(HomePage.newInstance(this.remoteAddr), this.remoteAddr);
                    this.activity.commitPendingTransaction();
                    return;
                }
            default:
                return;
        }
    }
}
