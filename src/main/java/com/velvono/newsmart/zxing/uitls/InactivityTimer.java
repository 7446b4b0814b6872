/*
 * Every onActivity or onResume call cancels the pending finish and reposts it five minutes ahead,
 * so the activity finishes only after that long without a call; onPause and shutdown only cancel
 * it.
 */
package com.velvono.newsmart.zxing.uitls;

import android.app.Activity;
import android.os.Handler;

/** Finishes the scanner after five minutes without a scan while its preview is up. */
public final class InactivityTimer {
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	/**
	 * Bound to the looper of the thread that builds the timer, so the finish runs there.
	 */
	private final Handler hdr = new Handler();
	private final Runnable finisher;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
	}

	public void onActivity() {
		hdr.removeCallbacks(finisher);
		hdr.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	public void onPause() {
		hdr.removeCallbacks(finisher);
	}

	public void onResume() {
		onActivity();
	}

	public void shutdown() {
		hdr.removeCallbacks(finisher);
	}
}
