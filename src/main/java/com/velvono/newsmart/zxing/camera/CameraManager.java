/*
 * Wraps one android.hardware.Camera for scanning. openDriver opens the camera if needed, attaches
 * the preview surface and picks a preview size, focus mode and 90-degree display rotation.
 * startPreview and stopPreview track whether frames flow, and requestPreviewFrame asks for one
 * frame at a time, which is delivered to a Handler. Every method is synchronized on the manager,
 * and closeDriver releases the camera and resets the preview flag.
 */
package com.velvono.newsmart.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.velvono.newsmart.utils.Logcat;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for a portrait scanner. The preview size is landscape (x > y), as the
 * sensor delivers it; frames are NV21.
 */
public final class CameraManager {
	private final Context context;
	private Camera camera = null;
	private Point resolution = null;
	private boolean previewing = false;

	public CameraManager(Context context) {
		this.context = context;
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// A second call reuses the open camera and only reattaches the surface and reapplies the
		// parameters.
		Camera c = camera;
		if (c == null) {
			c = Camera.open();
			if (c == null) {
				throw new IOException("no camera");
			}
			camera = c;
		}
		c.setPreviewDisplay(holder);
		Camera.Parameters p = c.getParameters();
		// Pick the preview size whose shape is nearest the screen's, the larger on a tie.
		Point screen = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
		// The screen's long side over its short side, so 1920x1080 gives 1.78; max(1, ...) keeps a
		// zero side from dividing by zero.
		float want = (float) Math.max(screen.x, screen.y) / Math.max(1, Math.min(screen.x, screen.y));
		Camera.Size best = p.getPreviewSize();
		for (Camera.Size s : p.getSupportedPreviewSizes()) {
			// d is how much closer (negative) or farther this size's shape is than the best so
			// far. A size wins if it is more than 0.01 closer, or within 0.01 and larger in area:
			// with a target of 1.78, 1280x720 beats 640x480, and 1920x1080 then beats 1280x720 on
			// area.
			float d = Math.abs((float) s.width / s.height - want) - Math.abs((float) best.width / best.height - want);
			if (d < -0.01f || (d < 0.01f && s.width * s.height > best.width * best.height)) {
				best = s;
			}
		}
		p.setPreviewSize(best.width, best.height);
		List<String> focus = p.getSupportedFocusModes();
		// Continuous focus is set only where it is supported; otherwise the default mode stays.
		if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		c.setParameters(p);
		// Rotates only the on-screen preview to portrait; frame data stays landscape.
		c.setDisplayOrientation(90);
		resolution = new Point(best.width, best.height);
		Logcat.v("CameraManager open preview=" + best.width + "x" + best.height);
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public synchronized Point getCameraResolution() {
		return resolution;
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** The next preview frame goes to handler as what, arg1 width, arg2 height, obj the NV21 bytes. */
	public synchronized void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			// The current resolution is captured for the callback's arg1 and arg2.
			final Point size = resolution;
			// One-shot: the callback fires for a single frame, so each further frame needs another
			// call, and stopPreview clears one still pending.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					handler.obtainMessage(what, size.x, size.y, data).sendToTarget();
				}
			});
		}
	}
}
