/*
 * Plays one video, passed in the launching intent, either on this screen with a MediaPlayer drawn
 * on a SurfaceView or on a DLNA renderer driven by PushThread. The handler hdr is the hub for both
 * modes. A once-per-second progress tick reads the local position or asks the thread for the
 * remote one. Thread replies come back as handler messages. Field pushThd being non-null means
 * remote mode, and most UI actions branch on it. The play button's selected state means paused,
 * and position/duration are in milliseconds and shared by both modes.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.MediaInfo;
import com.velvono.newsmart.data.VideoFile;
import com.velvono.newsmart.utils.DlnaController;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.NetUtils;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.SelectDlnaDialog;

import org.cybergarage.upnp.Device;

/*****************************************************************************
 * VideoActivity
 ****************************************************************************/
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback, View.OnClickListener
{
	private Context context = null;
	
	private TextView title = null;
	
	/**
	 * Selected while a push to a renderer is active; the push handling sets and clears it.
	 */
	private View push = null;
	private ImageView pushImg;
	private TextView curTxt = null;
	private TextView totalTxt = null;
	private SeekBar seekBar = null;
	/**
	 * Selected means playback is paused or not started; disabled until a duration is known.
	 */
	private View play = null;
 
	private MediaInfo media = null;
	/**
	 * Non-null only while pushing; created in play(device) and dropped with command 0 or 2.
	 */
	private PushThread pushThd = null;
 
	/**
	 * Codes: 0 progress tick, 1 remote duration reply, 2 request remote duration, 3 remote
	 * position reply, 4 hide controls, 5 push start result (arg1 1 on success).
	 */
	private Handler hdr = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Logcat.v("VideoActivity handleMessage=>" + msg.what);
			// onDestroy nulls player, so messages the worker thread posts afterwards are dropped
			// here.
			if (player == null)
			{
				return;
			}
			switch (msg.what)
			{
				case 0:
					// Clears duplicates so only one tick chain runs; setPlayInfo schedules the
					// next tick.
					hdr.removeMessages(0);
					if (pushThd != null)
					{
						// Asks the thread for the renderer position; the reply arrives as message
						// 3, which continues the tick chain.
						pushThd.setCmd(6, null);
					}
					else
					{
						setPlayInfo(player.getCurrentPosition());
					}
					break;
				case 1:
					if (pushThd != null)
					{
						duration = msg.arg1;
						// A zero reply means the renderer has no duration yet, so the request is
						// retried after one second.
						if (duration == 0)
						{
							hdr.sendEmptyMessageDelayed(2, 1000);
						}
						else
						{
							totalTxt.setText(Util.TimeIntToStr(duration));
							seekBar.setEnabled(true);
							play.setEnabled(true);
							play.setSelected(false);
							hdr.sendEmptyMessage(0);
						}
					}
					break;
				case 2:
					hdr.removeMessages(2);
					if (pushThd != null)
					{
						pushThd.setCmd(7, null);
					}
					break;
				case 3:
					// Position replies are ignored while paused, which also stops the tick chain
					// until play resumes it.
					if (!play.isSelected())
					{
						setPlayInfo(msg.arg1);
						// Within one second of the end counts as done, e.g. duration 60000 and
						// position 59200 leave 800, so the screen closes.
						if (duration > 0 && duration - msg.arg1 <= 1000)
						{
							playDone();
						}
					}
					break;
				case 4:
		            if (titleLyt.getVisibility() == View.VISIBLE)
		            {
		                hideTitle();
		            }
		            break;
				case 5:
					// Message 5 closes the loading dialog opened in play(device); nulling it lets
					// the device picker accept a new choice.
					if (dialog != null)
					{
						dialog.closeDialog();
						dialog = null;
					}
					if (msg.arg1 == 1)
					{
						HintDialog.showToast(context, R.string.push_suc, null);
						push.setSelected(true);
						// On success the local player stops and the controls reset, because
						// initPlayView cleared every pending message; the duration is then
						// requested after two seconds.
						player.stop();
						pushImg.startAnimation(getAlpha(0, 1));
						initPlayView(true);
						hdr.removeMessages(4);
						showTitle();
						hdr.sendEmptyMessageDelayed(2, 2000);
					}
					else
					{
						HintDialog.showToast(context, R.string.push_fail, null);
						// On failure the thread is ended without a stop call and local playback
						// resumes from the paused position.
						pushThd.setCmd(0, null);
						pushThd = null;
						play.setSelected(false);
						player.start();
						hdr.sendEmptyMessage(0);
					}
					break;
				default:
					break;
			}
		}
	};
 
	private LoadDialog dialog = null;
 
	private MediaPlayer player = null;
 
	private String mediaName = "";
	/**
	 * Last reported position in ms; local playback seeks here on (re)start, so it survives surface
	 * recreation and ending a push.
	 */
	private int position = 0;
	/**
	 * Total length in ms; 0 means unknown and keeps the progress math in its guarded branch.
	 */
	private int duration = 0;
 
	private RelativeLayout titleLyt = null;
    private RelativeLayout controlLyt = null;
 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logcat.i("VideoActivity onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video);
 
		context = this;
 
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
 
		title = (TextView)findViewById(R.id.title);
		push = findViewById(R.id.push);
		push.setOnClickListener(this);
 
		Intent intent = getIntent();
		if (intent != null)
		{
			media = (MediaInfo)intent.getSerializableExtra("video");
		}
		Logcat.e("VideoActivity video" + media);
		pushImg = (ImageView)findViewById(R.id.img_push);
		curTxt = (TextView)findViewById(R.id.tv_current);
		totalTxt = (TextView)findViewById(R.id.tv_total);
		seekBar = (SeekBar)findViewById(R.id.sb_progress);
		seekBar.setOnSeekBarChangeListener(this);
 
		titleLyt = (RelativeLayout)findViewById(R.id.lyt_title);
		controlLyt = (RelativeLayout)findViewById(R.id.lyt_control);
 
		play = findViewById(R.id.iv_play);
		play.setOnClickListener(this);
 
		SurfaceView sur = (SurfaceView)findViewById(R.id.suf);
		sur.setOnClickListener(this);
		SurfaceHolder hold = sur.getHolder();
		hold.addCallback(this);
		hold.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
 
		// Controls stay disabled until surfaceCreated starts playback and fills in the duration.
		initPlayView(true);
 
		// Controls auto-hide three seconds after opening.
		hdr.sendEmptyMessageDelayed(4, 3000);
	}
 
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Logcat.i("VideoActivity onDestroy");
		// Pending messages are removed before the player is released so no tick touches a released
		// player.
		hdr.removeCallbacksAndMessages(null);
		player.reset();
		player.release();
		player = null;
		if (pushThd != null)
		{
			// Command 2 stops the renderer and then lets the thread exit.
			pushThd.setCmd(2, null);
			pushThd = null;
		}
	}
 
	@Override
	public void onBackPressed()
	{
		HintDialog.showAsk(this, R.string.is_exit, null, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}, null);
	}
 
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.push:
			    // Taps are ignored while the controls are hidden, so only visible controls can be
			    // used.
			    if (titleLyt.getVisibility() == View.INVISIBLE)
                {
				    Logcat.e("titleLyt invisible! click push invalid");
				    return;
                }
				push();
				break;
			case R.id.suf:
				// During a push the controls stay visible; tapping the video does not toggle them.
				if (pushThd != null)
				{
					Logcat.e("in push!!");
					return;
				}
				// Showing restarts the three-second auto-hide; hiding cancels it.
				hdr.removeMessages(4);
				if (titleLyt.getVisibility() == View.VISIBLE)
                {
                    hideTitle();
                }
                else
                {
                    hdr.sendEmptyMessageDelayed(4, 3000);
                    showTitle();
                }
				break;
			case R.id.iv_play:
			    if (titleLyt.getVisibility() == View.INVISIBLE)
                {
                    Logcat.e("titleLyt invisible! click play invalid");
                    return;
                }
				// Selected means paused, so this branch resumes and restarts the tick; the other
				// pauses and stops it.
				if (play.isSelected())
				{
					play.setSelected(false);
					if (pushThd != null)
					{
						pushThd.setCmd(4, null);
					}
					else
					{
						player.start();
					}
					hdr.sendEmptyMessage(0);
				}
				else
				{
					play.setSelected(true);
					if (pushThd != null)
					{
						pushThd.setCmd(3, null);
					}
					else
					{
						player.pause();
					}
					hdr.removeMessages(0);
				}
				break;
		}
	}
 
	private void push()
	{
		if (pushThd == null)
		{
			// Pushing needs Wi-Fi; with exactly one known renderer in DlnaActivity.listDev it is
			// used directly, otherwise a picker is shown.
			if (NetUtils.isWifiConnected(this))
			{
				if (DlnaActivity.listDev != null && DlnaActivity.listDev.size() == 1)
				{
					play.setSelected(true);
					player.pause();
					hdr.removeMessages(0);
					play(DlnaActivity.listDev.get(0));
				}
				else
				{
					new SelectDlnaDialog(context, new SelectDlnaDialog.CallBack()
					{
						@Override
						public void onSelDevice(Device device)
						{
							// A non-null dialog means a push is already starting, so further picks
							// are ignored.
							if (dialog == null)
							{
								play.setSelected(true);
								player.pause();
								hdr.removeMessages(0);
								play(device);
							}
						}
					});
				}
			}
			else
			{
				HintDialog.showToast(this, R.string.no_wifi, null);
			}
		}
		else
		{
			// Second press ends the push and resumes locally; initPlayView(false) keeps position
			// so play(null) seeks to the last remote position.
			pushThd.setCmd(2, null);
			pushThd = null;
			push.setSelected(false);
			pushImg.startAnimation(getAlpha(1, 0));
			initPlayView(false);
			hdr.sendEmptyMessageDelayed(4, 3000);
			play(null);
			HintDialog.showToast(this, R.string.stop_push, null);
		}
	}
 
	private void play(Device device)
	{
		Logcat.i("play video======>" + media);
		if (media == null)
		{
			return;
		}
		mediaName = media.getmName();
		title.setText(mediaName);
		// A device starts a new thread and loading dialog; with no device and no thread the local
		// branch runs.
		if (device != null)
		{
			pushThd = new PushThread(device);
			dialog = new LoadDialog(context, R.string.pushing);
		}
		if (pushThd != null)
		{
			pushThd.setCmd(1, media);
		}
		else
		{
			String path = media.getmPath();
			Logcat.i("====play path===>" + path);
			// Duration is read only after a successful prepare; the seek restores the saved
			// position.
			if (playVideo(path))
			{
				duration = player.getDuration();
				totalTxt.setText(Util.TimeIntToStr(duration));
				seekBar.setEnabled(true);
				play.setEnabled(true);
				play.setSelected(false);
				player.seekTo(position);
				player.start();
				hdr.sendEmptyMessage(0);
			}
			else
			{
				HintDialog.showToast(VideoActivity.this, R.string.play_error, mediaName);
			}
		}
	}
 
	private Animation getAlpha(float from, float to)
	{
		// fillAfter keeps the final alpha after the 500 ms fade ends.
		Animation a = new AlphaAnimation(from, to);
		a.setDuration(500);
		a.setFillAfter(true);
		return a;
	}
  
  private void hideTitle()
    {
        titleLyt.startAnimation(getAlpha(1.0f, 0.0f));
        controlLyt.startAnimation(getAlpha(1.0f, 0.0f));
        titleLyt.setVisibility(View.INVISIBLE);
        controlLyt.setVisibility(View.INVISIBLE);
    }
 
    private void showTitle()
    {
        titleLyt.startAnimation(getAlpha(0.0f, 1.0f));
        controlLyt.startAnimation(getAlpha(0.0f, 1.0f));
        titleLyt.setVisibility(View.VISIBLE);
        controlLyt.setVisibility(View.VISIBLE);
    }
  
	/**
	 * Resets progress UI to its initial state and disables controls; isStop also rewinds position
	 * to 0. Removing all handler messages cancels ticks, retries and auto-hide.
	 */
	private void initPlayView(boolean isStop)
	{
		hdr.removeCallbacksAndMessages(null);
		curTxt.setText(R.string.init_time);
		totalTxt.setText(R.string.init_time);
		if (isStop)
		{
			position = 0;
		}
		duration = 0;
		seekBar.setProgress(0);
		seekBar.setEnabled(false);
		play.setEnabled(false);
		// Marked paused so the first play tap or a successful start clears it.
		play.setSelected(true);
	}
 
	/**
	 * Prepares synchronously on the UI thread; any exception from the data source or prepare
	 * returns false.
	 */
	private boolean playVideo(String videoPath)
	{
		try
		{
			player.reset();
			player.setDataSource(videoPath);
			player.prepare();
		}
		catch (Exception e)
		{
			Logcat.e("Mediaplayer play error==>" + e.toString());
			e.printStackTrace();
			return false;
		}
		return true;
	}
 
	private void playDone()
	{
		HintDialog.showToast(this, R.string.play_done, mediaName);
		finish();
	}
 
	/**
	 * Shows progress as a percent of duration, e.g. 30000 of 120000 ms gives 25. When duration is
	 * 0 or not above cur the bar is set to 100, so the division never sees zero. Each call
	 * schedules the next tick in one second.
	 */
	private void setPlayInfo(int cur)
	{
		position = cur;
		curTxt.setText(Util.TimeIntToStr(cur));
		Logcat.d("setPlayInfo Cur====>" + cur + " dur====>" + duration);
		if (duration <= cur)
		{
			seekBar.setProgress(100);
		}
		else
		{
			seekBar.setProgress(cur * 100 / duration);
		}
		hdr.sendEmptyMessageDelayed(0, 1000);
	}
 
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Logcat.e("VideoPlayerActivity surfaceCreated...");
		// The player renders only after the surface exists, so local playback starts from here
		// rather than from onCreate.
		player.setDisplay(holder);
		if (pushThd == null)
		{
			play(null);
		}
	}
 
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Logcat.e("VideoPlayerActivity surfaceChanged  width = " + width + ", height = " + height);
	}
 
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Logcat.e("VideoPlayerActivity surfaceDestroyed");
		// In local mode the player stops but position is kept, so a recreated surface resumes
		// where it left off.
		if (pushThd == null)
		{
			player.stop();
			initPlayView(false);
		}
	}
 
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Logcat.e("VideoActivity onError! name==>" + mediaName);
		if (pushThd == null)
		{
			HintDialog.showToast(this, R.string.play_error, mediaName);
			initPlayView(true);
		}
		// Returning true marks the error handled, so the completion listener is not called and the
		// screen stays open.
		return true;
	}
 
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Logcat.i("VideoActivity onCompletion");
		playDone();
	}
 
	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
	{
		if(titleLyt.getVisibility() == View.INVISIBLE)
        {
            return;
        }
		Logcat.e("VideoActivity onProgressChanged: progress=" + progress + " fromUser=" + fromUser);
		if (fromUser)
		{
			// While dragging, the label previews the target time, e.g. progress 50 of a 200000 ms
			// video shows 100000 ms.
			curTxt.setText(Util.TimeIntToStr(progress * duration / 100));
		}
	}
 
	@Override
	public void onStartTrackingTouch(SeekBar sb)
	{
	    if(titleLyt.getVisibility() == View.INVISIBLE)
        {
            return;
        }
		Logcat.v("VideoActivity onStartTrackingTouch==>" + sb.getProgress());
		// Stops ticks and auto-hide so they do not move the bar or hide controls mid-drag.
		hdr.removeMessages(0);
		hdr.removeMessages(4);
	}
 
	@Override
	public void onStopTrackingTouch(SeekBar sb)
	{
	    if(titleLyt.getVisibility() == View.INVISIBLE)
        {
            return;
        }
		int progress = sb.getProgress();
		Logcat.v("VideoActivity onStopTrackingTouch==>" + progress);
		// Percent is turned back into ms, e.g. 25 percent of 120000 is 30000; remote seeks send it
		// as a time string.
		int total = progress * duration / 100;
		if (pushThd != null)
		{
			pushThd.setCmd(5, Util.TimeIntToStrH(total));
		}
		else
		{		
			player.seekTo(total);
			player.start();
			hdr.sendEmptyMessageDelayed(4, 3000);
		}
		play.setSelected(false);
		hdr.sendEmptyMessage(0);
	}
 
	/**
	 * Worker that runs DLNA controller calls off the UI thread. setCmd places one command into a
	 * single slot and wakes run(), which takes and clears it under the lock, performs the call
	 * unlocked and posts results to hdr. A command not yet taken is replaced by the next setCmd,
	 * except position requests, which never replace a pending command.
	 */
	public class PushThread extends Thread
	{
		private boolean alive = true;
		private DlnaController controller = null;
		private int cmd = 0;
		private Object arg = null;
 
		private PushThread(Device dev)
		{
			controller = new DlnaController(dev);
			start();
		}
 
		public synchronized void setCmd(int cmd, Object arg)
		{
			Logcat.v("setCmd===>cmd=" + cmd + " arg=" + arg);
			// A position request while another command is pending is dropped, and the tick is
			// rescheduled so the chain does not stop.
			if (cmd == 6 && this.cmd > 0)
			{
				hdr.sendEmptyMessageDelayed(0, 1000);
				return;
			}
			this.cmd = cmd;
			this.arg = arg;
			// Commands 0 and 2 end the thread; 2 still performs its stop call first.
			if (cmd == 0 || cmd == 2)
			{
				alive = false;
			}
			notifyAll();
		}
 
		@Override
		public void run()
		{
			int cmd = 0;
			Object arg = null;
			while (true)
			{
				synchronized (this)
				{
					Logcat.w("waitCmd alive==>" + alive + " cmd=" + this.cmd);
					// Exits only once the slot is empty, so a pending stop runs before the thread
					// ends.
					if (!alive && this.cmd <= 0)
					{
						break;
					}
					if (this.cmd == 0)
					{
						Logcat.v("wait");
						try
						{
							wait();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					cmd = this.cmd;
					arg = this.arg;
					// Clearing the slot under the lock lets setCmd queue the next command while
					// this one runs.
					this.cmd = 0;
					this.arg = null;
				}
				boolean result = false;
				// Commands: 1 set URL and play, 2 stop, 3 pause, 4 play, 5 seek then play, 6 read
				// position, 7 read duration; 0 does nothing.
				switch (cmd)
				{
					case 1:
						hdr.removeMessages(0);
						hdr.removeMessages(2);
						// Pending ticks and duration requests are cleared so none run against the
						// renderer before it starts.
						if (arg instanceof VideoFile && controller.setUrl(context, (MediaInfo)arg))
						{
							if (controller.play())
							{
								result = true;
							}
						}
						// The first start reports through message 5 to close the loading dialog;
						// without a dialog, success just schedules the duration request.
						if (dialog != null)
						{
							Message msg = hdr.obtainMessage(5);
							msg.arg1 = result ? 1 : 0;
							hdr.sendMessage(msg);
						}
						else if (result)
						{
							hdr.sendEmptyMessageDelayed(2, 2000);
						}
						break;
					case 2:
						hdr.removeMessages(2);
						result = controller.stop();
						break;
					case 3:
						result = controller.pause();
						break;
					case 4:
						result = controller.play();
						break;
					case 5:
						if (controller.seek((String)arg) && controller.play())
						{
							result = true;
						}
						break;
					case 6:
						String cur = controller.getPositionInfo();
						if (cur != null)
						{
							result = true;
						}
						Message msg = hdr.obtainMessage(3);
						// Scaled by 1000 into the millisecond units the handler compares with
						// duration.
						msg.arg1 = Util.TimeStrToInt(cur) * 1000;
						hdr.sendMessage(msg);
						break;
					case 7:
						String duration = controller.getMediaDuration();
						if (duration != null)
						{
							result = true;
						}
						msg = hdr.obtainMessage(1);
						msg.arg1 = Util.TimeStrToInt(duration) * 1000;
						hdr.sendMessage(msg);
						break;
				}
				Logcat.i("push thread result=" + result + " cmd=" + cmd + " arg=" + arg);
			}
			Logcat.e("push thread done");
		}
	}
}
