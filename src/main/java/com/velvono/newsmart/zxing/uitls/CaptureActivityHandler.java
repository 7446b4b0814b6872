/*
 * Drives a scan loop between the UI thread and a decode thread. The UI handler asks the
 * CameraManager for one preview frame, which arrives on the decode thread's handler; that thread
 * rotates the frame, crops it to the activity's rectangle, decodes it and posts success or failure
 * back. A failure requests the next frame, so frames are decoded one by one until a code is found,
 * and success stops the loop until a restart_preview message. quitSynchronously stops the preview,
 * ends the decode thread and drops results still queued.
 */
package com.velvono.newsmart.zxing.uitls;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.CaptureActivity;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs on the UI thread: asks the camera for frames, which a decode thread turns into results.
 * decodeMode 0x100 reads 1-D barcodes, 0x200 QR codes.
 */
public final class CaptureActivityHandler extends Handler {
	private static final int BARCODE_MODE = 0x100;
	private static final int QRCODE_MODE = 0x200;

	private final CaptureActivity activity;
	private final CameraManager cameraManager;
	private final DecodeThread decodeThread;
	private boolean preview = false;

	public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
		this.activity = activity;
		this.cameraManager = cameraManager;
		// Only the formats selected by the decodeMode bits are tried; 0x300 turns on both kinds.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		if ((decodeMode & BARCODE_MODE) != 0) {
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8,
					BarcodeFormat.EAN_13, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
					BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
		}
		if ((decodeMode & QRCODE_MODE) != 0) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		decodeThread = new DecodeThread(hints);
		decodeThread.start();
		// The preview has to be running before the first frame request, which requestPreviewFrame
		// otherwise ignores.
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (msg.what == R.id.decode_succeeded) {
			// Clearing preview lets a later restart_preview request frames again.
			preview = false;
			activity.handleDecode((Result) msg.obj, msg.getData());
		} else if (msg.what == R.id.decode_failed) {
			// Another one-shot frame for the decode thread, which keeps the loop going after each
			// miss.
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		}
	}

	public void quitSynchronously() {
		preview = false;
		cameraManager.stopPreview();
		// R.id.quit stops the decode looper, and join waits at most half a second for the thread
		// to end.
		Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Logcat.e("decode thread join interrupted");
		}
		// Results the decode thread posted before it stopped are dropped, so handleDecode does not
		// run after shutdown.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		// While a decode cycle runs, preview is true and a second restart does nothing, so only
		// one frame request is outstanding.
		if (!preview) {
			preview = true;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		}
	}

	/** A looper thread owning the decode handler; getHandler waits until it exists. */
	private final class DecodeThread extends Thread {
		private final MultiFormatReader reader = new MultiFormatReader();
		/**
		 * Released once the looper's handler exists; getHandler blocks on it, so a caller on the
		 * UI thread may wait for the thread to start.
		 */
		private final CountDownLatch ready = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Map<DecodeHintType, Object> hints) {
			reader.setHints(hints);
		}

		Handler getHandler() {
			try {
				ready.await();
			} catch (InterruptedException e) {
				Logcat.e("decode thread wait interrupted");
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == R.id.decode) {
						decode((byte[]) msg.obj, msg.arg1, msg.arg2);
					} else if (msg.what == R.id.quit) {
						Looper.myLooper().quit();
					}
				}
			};
			// Counted down only after handler is assigned, so a wait that completes sees it set.
			ready.countDown();
			Looper.loop();
		}

		/** The frame is landscape; its Y plane is turned 90 degrees to match the portrait crop rect. */
		private void decode(byte[] data, int width, int height) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Rotates clockwise: source pixel (x, y) goes to row x, column height-1-y of
					// an image height pixels wide. With width 4 and height 3, pixel (0,0) lands at
					// index 2, the top-right. Only the first width*height bytes, the Y plane, are
					// read.
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			// The rotated image is height wide and width tall; a missing, empty or out-of-bounds
			// crop falls back to the whole frame.
			Rect full = new Rect(0, 0, height, width);
			Rect r = activity.getCropRect();
			if (r == null || r.isEmpty() || !full.contains(r)) {
				r = full;
			}
			Result result = null;
			try {
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
						r.left, r.top, r.width(), r.height(), false);
				// decodeWithState reuses the hints set once in the constructor, and the reset in
				// finally clears the reader's state between frames whether or not decoding threw.
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// no code in this frame
			} finally {
				reader.reset();
			}
			// With no activity handler the result is dropped and no further frame is requested,
			// which ends the loop.
			Handler h = activity.getHandler();
			if (h == null) {
				return;
			}
			if (result != null) {
				Logcat.i("decode found " + result.getBarcodeFormat());
				Message.obtain(h, R.id.decode_succeeded, result).sendToTarget();
			} else {
				Message.obtain(h, R.id.decode_failed).sendToTarget();
			}
		}
	}
}
