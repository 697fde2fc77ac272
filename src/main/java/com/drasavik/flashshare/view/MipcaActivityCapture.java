/*
 * Barcode scanning activity that opens the camera on a preview surface, creates a decode handler
 * once the camera driver is open, and returns the decoded text to its caller. initCamera runs only
 * once a surface exists: onResume calls it at once if the surface survived, otherwise it waits for
 * surfaceCreated. onPause stops and drops the handler, turns the torch off if lit and closes the
 * driver, so each resume starts a fresh cycle. turnOnFlash and turnOffFlash set torch mode on the
 * shared camera field, fetching the camera when the field is unset. handleDecode finishes the
 * activity after every decode.
 */
package com.drasavik.flashshare.view;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.drasavik.flashshare.R;
import com.fenletro.app.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {

	private com.fenletro.app.zxing.decoding.CaptureActivityHandler decodeHandler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; lets onResume open the camera directly.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private com.fenletro.app.zxing.decoding.InactivityTimer inactivityTimer;
	private boolean playBeep;
	private boolean vibrate;
	
	private TextView titleView = null;
	private ImageView lightButton;

    /**
     * Refetched on each resume and fetched lazily by the flash methods if still null.
     */
    private Camera camera = null;
	
	/**
	 * When set, onPause turns the torch off and clears this.
	 */
	Boolean flashOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		com.fenletro.app.zxing.camera.CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		
		Button closeButton = (Button) this.findViewById(R.id.bt_back);
		closeButton.setOnClickListener(new CaptureCloseListener(this));
		
		titleView = (TextView)this.findViewById(R.id.tv_title);
		titleView.setText(R.string.str_scan_qr);
		lightButton = (ImageView)this.findViewById(R.id.iv_light);
		lightButton.setVisibility(View.VISIBLE);
		lightButton.setOnClickListener(new CaptureToggleListener(this));

		hasSurface = false;
		inactivityTimer = new com.fenletro.app.zxing.decoding.InactivityTimer(this);
	}
	
	public final void turnOnFlash() {
		if (camera == null) {
			camera = com.fenletro.app.zxing.camera.CameraManager.get().getCamera();
		}
		camera.startPreview();

		Camera.Parameters parameters = camera.getParameters();
		// Torch mode keeps the flash lit continuously.
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
	}

	public final void turnOffFlash() {
		if (camera == null) {
			camera = com.fenletro.app.zxing.camera.CameraManager.get().getCamera();
		}
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the handler lets initCamera build a new one on the next open.
		if (decodeHandler != null) {
			decodeHandler.quitSynchronously();
			decodeHandler = null;
		}

		// Switching the torch off uses the camera, so it happens before closeDriver.
		if (flashOn) {
			turnOffFlash();
			flashOn = false;
		}

		com.fenletro.app.zxing.camera.CameraManager.get().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Older Android versions need this type for camera preview surfaces; newer ones ignore
			// it.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;

		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes disable the beep.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}

		vibrate = true;
		
        camera = com.fenletro.app.zxing.camera.CameraManager.get().getCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a repeated surfaceCreated opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public final ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	/**
	 * Null until initCamera succeeds and again after onPause.
	 */
	public final Handler getHandler() {
		return decodeHandler;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Open failures return silently without creating a decode handler.
		try {
			com.fenletro.app.zxing.camera.CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (decodeHandler == null) {
			decodeHandler = new com.fenletro.app.zxing.decoding.CaptureActivityHandler(this,
					decodeFormats, characterSet);
		}
	}

	public final void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}


	private final MediaPlayer.OnCompletionListener beepListener = new PlaybackResetListener(this);

	public final void handleDecode(Result result) {
		inactivityTimer.onActivity();
        String resultString =  result.getText();
		// Empty text shows a toast and sets no result, so the caller gets the default
		// RESULT_CANCELED; both paths finish the activity.
		if (resultString.equals("")) {
			Toast.makeText(MipcaActivityCapture.this, "Scan failed!", Toast.LENGTH_SHORT).show();
		}else {
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			// The caller reads the decoded text under the result key.
			bundle.putString("result", resultString);
			resultIntent.putExtras(bundle);
			this.setResult(RESULT_OK, resultIntent);
		}
		MipcaActivityCapture.this.finish();
	}
}
