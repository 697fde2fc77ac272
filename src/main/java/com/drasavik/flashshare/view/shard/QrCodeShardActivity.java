package com.drasavik.flashshare.view.shard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.drasavik.flashshare.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Shows a QR code of this phone's download page (the web server on port 4321), so a phone
 * without the app can fetch it over the hotspot or Wi-Fi.
 */
public class QrCodeShardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_shard_page);
        String url = "http://" + getLocalAddress() + ":4321/";
        ((TextView) findViewById(R.id.tv_qr_url)).setText(url);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 350, 350);
            Bitmap img = Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 350; y++) {
                for (int x = 0; x < 350; x++) {
                    img.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.iv_qr_code)).setImageBitmap(img);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback: the hotspot's or the
     * joined Wi-Fi's address. Loopback when there is none.
     */
    private static String getLocalAddress() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    for (InetAddress addr : Collections.list(network.getInetAddresses())) {
                        if (addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
