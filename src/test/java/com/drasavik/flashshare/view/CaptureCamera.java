package com.drasavik.flashshare.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drasavik.flashshare.R;
import com.fenletro.app.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The camera stand-in for tests and the start: Robolectric's shadow camera, fed frames that carry
 * a picture's luminance. Call on the main thread, with the capture screen resumed:
 * createSurface(screen), then show(screen, frame(picture), millis).
 */
public final class CaptureCamera {

    private CaptureCamera() {
    }

    /** What the window system does once the preview surface exists: the screen opens the camera and starts scanning. */
    public static void createSurface(Activity capture) {
        SurfaceView view = (SurfaceView) capture.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** A preview frame (NV21, the camera's preview size) showing the picture fitted into the viewfinder square on white. */
    public static byte[] frame(BufferedImage picture) {
        Camera.Size size = CameraManager.get().getCamera().getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) 255);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        int side = Math.min(width, height) * 3 / 4;
        double scale = Math.min((double) side / picture.getWidth(), (double) side / picture.getHeight());
        int w = (int) (picture.getWidth() * scale);
        int h = (int) (picture.getHeight() * scale);
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = picture.getRGB((int) (x / scale), (int) (y / scale));
                int alpha = argb >>> 24;
                int lum = (299 * ((argb >> 16) & 0xff) + 587 * ((argb >> 8) & 0xff) + 114 * (argb & 0xff)) / 1000;
                data[(top + y) * width + left + x] = (byte) ((lum * alpha + 255 * (255 - alpha)) / 255);
            }
        }
        return data;
    }

    /** Streams the frame to the camera's preview callback every 20 ms until the screen finishes or millis pass; true if it finished. */
    public static boolean show(Activity capture, byte[] frame, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis && !capture.isFinishing(); waited += 20) {
            Camera camera = CameraManager.get().getCamera();
            if (camera != null) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return capture.isFinishing();
    }

    /** A picture of the QR code of the text. */
    public static BufferedImage qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        return image;
    }
}
