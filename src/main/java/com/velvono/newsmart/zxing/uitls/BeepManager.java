/*
 * Gives feedback for a scan: a beep on the music stream at volume 80, only when the ringer mode is
 * normal, and a 200 ms vibration in every case. The ToneGenerator is created on first use and kept
 * until close releases it.
 */
package com.velvono.newsmart.zxing.uitls;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/** A short beep (when the ringer is on) and a 200 ms vibration for each scanned code. */
public final class BeepManager {
	private final Activity activity;
	private ToneGenerator tone = null;

	public BeepManager(Activity activity) {
		this.activity = activity;
		// The activity's hardware volume keys then adjust the music stream that the beep plays on.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public synchronized void playBeepSoundAndVibrate() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			if (tone == null) {
				tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			}
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
		}
		((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
	}

	public synchronized void close() {
		if (tone != null) {
			tone.release();
			tone = null;
		}
	}
}
