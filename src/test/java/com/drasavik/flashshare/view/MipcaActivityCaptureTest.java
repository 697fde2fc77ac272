/*
 * Drives the QR capture screen under Robolectric with CaptureCamera standing in for the camera.
 * Each test builds the activity through setup, then fires surfaceCreated so that the screen opens
 * the camera and starts scanning. After that it either streams fake preview frames until the
 * screen finishes, or taps the torch and back buttons. The After method pauses, stops and destroys
 * any screen a test built.
 */
package com.drasavik.flashshare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.drasavik.flashshare.R;
import com.fenletro.app.zxing.camera.CameraManager;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {

    /**
     * A WiFi-style payload; a successful scan must return exactly this text under the "result"
     * extra.
     */
    private static final String QR = "WIFI:T:;S:FlashShare_Anna;P:;";

    /**
     * Set by scanning; it stays null in a test that never built the screen, and closeScreen checks
     * for that.
     */
    private ActivityController<MipcaActivityCapture> controller;

    /**
     * setup runs create, start and resume; createSurface must follow it, once the preview view
     * exists.
     */
    private MipcaActivityCapture scanning() {
        controller = Robolectric.buildActivity(MipcaActivityCapture.class).setup();
        CaptureCamera.createSurface(controller.get());
        return controller.get();
    }

    /**
     * A finished scan carries RESULT_OK and the decoded text.
     */
    private static void assertResult(Activity capture) {
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(QR, shadowOf(capture).getResultIntent().getStringExtra("result"));
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void framesWithoutCodeKeepScanningForTheNextFrame() throws Exception {
        MipcaActivityCapture capture = scanning();
        // A new 40x40 RGB image is all black, so the frame holds a plain dark square on white and
        // no code.
        byte[] empty = CaptureCamera.frame(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB));
        // 300 ms streams about 15 frames; false means the screen is still open and has set no
        // result.
        assertFalse(CaptureCamera.show(capture, empty, 300));
        assertNull(shadowOf(capture).getResultIntent());
        // A real QR frame; up to 5000 ms is allowed for the decode to finish the screen.
        assertTrue(CaptureCamera.show(capture, CaptureCamera.frame(CaptureCamera.qr(QR)), 5000));
        assertResult(capture);
    }

    @Test
    public void lightTogglesTheTorchAndBackCloses() {
        MipcaActivityCapture capture = scanning();
        // Read once the surface exists and the camera is open; the same Camera's parameters are
        // checked after each tap.
        Camera camera = CameraManager.get().getCamera();
        capture.findViewById(R.id.iv_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        capture.findViewById(R.id.iv_light).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // Back finishes the screen with RESULT_CANCELED rather than a scan result.
        capture.findViewById(R.id.bt_back).performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
