/*
 * Scans QR codes: each camera preview frame is decoded until one yields text, which is returned as
 * RESULT_OK with the extra "code". onResume opens the camera, surfaceCreated attaches it and
 * starts its preview, and onPause releases it.
 */
package com.dorlanor.nextlive;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

// Reads a QR code from the camera's preview and returns its text in the extra "code".
public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is cleared before stopping and releasing, so no frame reaches
		// onPreviewFrame with a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the first width×height luminance bytes are read, over the whole frame; a 640×480
		// preview uses 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		// A ReaderException means no code was found in this frame; it is ignored and the next
		// frame is tried.
		try {
			String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("code", code));
			finish();
		} catch (ReaderException e) {
		}
	}
}
