/*
 * Plays back one recorded file from a device, with an overlay of title, play/pause button and
 * progress bar that hides itself. The record and the login handle come as intent extras. onCreate
 * puts an NVMediaPlayer into the container and passes it the handler. onStart starts playback and
 * onStop stops it, so playback follows the activity being visible. The handler hides the overlay
 * on what 4, posted ShowTime ms after a show. On what 0 it acts on arg1: code 0 applies a pending
 * seek and code 2 moves the progress bar. Progress is a percentage of the file, and reaching 100
 * closes the screen.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.macrovideo.sdk.custom.RecordFileInfo;
import com.macrovideo.sdk.media.LibContext;
import com.macrovideo.sdk.media.LoginHandle;
import com.macrovideo.sdk.media.NVMediaPlayer;
import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.view.HintDialog;

public class RecordPlayActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * ShowTime is the delay in milliseconds before the overlay hides. ScreenOrientation is passed
	 * unchanged to the NVMediaPlayer constructor.
	 */
	private final int ShowTime = 5000, ScreenOrientation = 2;
	private View titleLyt = null, controlLyt = null, play = null;
	private SeekBar seekBar;
	private TextView curTxt, totalTxt;

	private Context context = null;
	private RecordFileInfo recFile = null;
	private LoginHandle deviceParam = null;
	private NVMediaPlayer player = null;

	/**
	 * The fade lasts 500 ms. setFillAfter keeps the final alpha once it ends, while the callers
	 * also set visibility.
	 */
	private Animation getAlpha(float a, float b)
	{
		AlphaAnimation aa = new AlphaAnimation(a, b);
		aa.setDuration(500);
		aa.setFillAfter(true);
		return aa;
	}

	private void hideTitle()
	{
		this.titleLyt.startAnimation(getAlpha(1, 0));
		this.controlLyt.startAnimation(getAlpha(1, 0));
		this.titleLyt.setVisibility(View.INVISIBLE);
		this.controlLyt.setVisibility(View.INVISIBLE);
		// The controls are disabled while hidden so that they cannot act.
		this.play.setEnabled(false);
		this.seekBar.setEnabled(false);
	}

	private void showTitle()
	{
		this.titleLyt.startAnimation(getAlpha(0, 1));
		this.controlLyt.startAnimation(getAlpha(0, 1));
		this.titleLyt.setVisibility(View.VISIBLE);
		this.controlLyt.setVisibility(View.VISIBLE);
		this.play.setEnabled(true);
		// A selected play button means paused, so the seek bar is enabled only during playback.
		// This re-arms the auto-hide as well.
		this.seekBar.setEnabled(!this.play.isSelected());
		this.handler.sendEmptyMessageDelayed(4, ShowTime);
	}

	private final Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
			{
				Logcat.i("get record handle arg1=" + msg.arg1 + " arg2=" + msg.arg2);
				switch (msg.arg1)
				{
				// play() sets seek, so the first code-0 message after a start jumps to the bar's
				// position. This resumes near the old spot, because pause() stops playback
				// entirely.
				case 0:
					int curIndex = seekBar.getProgress();
					Logcat.w("cur progress=" + curIndex + " seek=" + seek);
					if (seek)
					{
						player.SetPlayIndex(curIndex);
						seek = false;
					}
					break;
				case 2:
					int progress = msg.arg2;
					// Clamps progress to 0-100, the bar's scale.
					if (progress < 0)
					{
						progress = 0;
					}
					else if (progress > 100)
					{
						progress = 100;
					}
					Logcat.w("set progress=" + progress);
					seekBar.setProgress(progress);
					break;
				}
				break;
			}
			case 4:
				// The check skips a fade-out when the overlay is already hidden.
				if (titleLyt.getVisibility() == View.VISIBLE)
				{
					hideTitle();
				}
				break;
			}
		}
	};

	private void play()
	{
		// If playback cannot start, a toast names the file and the controls keep their paused
		// state.
		if (this.player.StartPlayBack(0, this.deviceParam, this.recFile, true))
		{
			this.player.playAudio();
			// The file length is multiplied by 1000. onProgressChanged turns a percentage of this
			// value into the elapsed time.
			this.duration = this.recFile.getuFileTimeLen() * 1000;
			this.totalTxt.setText(Util.TimeIntToStr(this.duration));
			// Not selected is the playing state, so the button shows pause.
			this.play.setSelected(false);
			this.seekBar.setEnabled(true);
			this.seek = true;
		}
		else
		{
			HintDialog.showToast(this, R.string.play_error, this.recFile.getStrFileName());
		}
	}

	private void pause()
	{
		this.player.pauseAudio();
		this.player.StopPlayBack();
		this.play.setSelected(true);
		this.seekBar.setEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Logcat.v("RecordPlayActivity onCreate==>intent:" + intent);
		// Keeps the screen on while this activity is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_record_play);

		this.context = this;
		Bundle bundle = intent.getExtras();
		if (null != bundle)
		{
			this.recFile = bundle.getParcelable("record");
			this.deviceParam = intent.getParcelableExtra("device_param");
		}
		Logcat.i("deviceParam=" + this.deviceParam + " recFile=" + this.recFile);

		if (null == this.recFile || null == this.deviceParam)
		{
			finish();
			return;
		}

		// Uses the application context. The player is the view added to the container below.
		this.player = new NVMediaPlayer(this.context.getApplicationContext(), ScreenOrientation, 0);
		this.player.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		this.player.GetHandler(this.handler);
		this.player.EnableRender();
		// onDestroy undoes this registration with ClearContext.
		LibContext.SetContext(player, null, null, null);

		LinearLayout container = (LinearLayout)findViewById(R.id.container);
		container.addView(this.player);
		container.setOnClickListener(this);

		this.titleLyt = findViewById(R.id.lyt_title);
		((TextView) findViewById(R.id.title)).setText(this.recFile.getStrFileName());

		this.controlLyt = findViewById(R.id.lyt_control);
		this.curTxt = (TextView) findViewById(R.id.tv_current);
		this.totalTxt = (TextView) findViewById(R.id.tv_total);
		this.seekBar = (SeekBar) findViewById(R.id.sb_progress);
		this.seekBar.setOnSeekBarChangeListener(this);
		this.seekBar.setEnabled(false);
		this.play = findViewById(R.id.iv_play);
		// Starts in the paused look until onStart calls play().
		this.play.setSelected(true);
		this.play.setOnClickListener(this);

		this.handler.sendEmptyMessageDelayed(4, ShowTime);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Logcat.v("RecordPlayActivity onStart");
		play();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Logcat.v("RecordPlayActivity onStop");
		pause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Logcat.v("RecordPlayActivity onDestroy");
		// Drops pending hide messages so that hideTitle cannot run after destruction.
		this.handler.removeCallbacksAndMessages(null);
		LibContext.stopAll();
		LibContext.ClearContext();
		// player is never created when onCreate finished early
		if (null != this.player)
		{
			this.player.DisableRender();
		}
		this.player = null;
	}

	@Override
	public void onBackPressed()
	{
		HintDialog.showAsk(this.context, R.string.is_exit, null, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}, null);
	}

	@Override
	public void onClick(View view)
	{
		Logcat.v("onClick==>" + view);
		// Any click cancels the pending hide. showTitle and the play branch each schedule a new
		// one, so only one is ever pending.
		this.handler.removeMessages(4);
		switch (view.getId())
		{
		case R.id.container:
			if (titleLyt.getVisibility() == View.VISIBLE)
			{
				hideTitle();
			}
			else
			{
				showTitle();
			}
			break;
		case R.id.iv_play:
			this.handler.sendEmptyMessageDelayed(4, ShowTime);
			if (this.play.isSelected())
			{
				play();
			}
			else
			{
				pause();
			}
		}
	}

	/**
	 * seek is set by play() and consumed by the next code-0 message. duration is the file length
	 * times 1000.
	 */
	private boolean seek = false;
	private int duration = 0;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		Logcat.e("VideoActivity onProgressChanged: progress=" + progress + " fromUser=" + fromUser);
		// For example, duration 90000 at progress 50 gives 45000.
		int curTime = this.duration * progress / 100;
		this.curTxt.setText(Util.TimeIntToStr(curTime));
		// Progress 100 counts as the end of the file, whether it came from playback or a drag.
		if (progress == 100)
		{
			HintDialog.showToast(this, R.string.play_done, this.recFile.getStrFileName());
			finish();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		Logcat.v("VideoActivity onStartTrackingTouch==>" + seekBar.getProgress());
		// Keeps the overlay visible while the user drags.
		this.handler.removeMessages(4);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		int progress = seekBar.getProgress();
		Logcat.v("VideoActivity onStopTrackingTouch==>" + progress);
		// The 0-100 progress value is passed as the play index, on the same scale that message
		// code 0 uses.
		this.player.SetPlayIndex(progress);
		this.handler.sendEmptyMessageDelayed(4, ShowTime);
	}
}
