/*
 * Plays a list of local audio files in order, either with a MediaPlayer or, after a cast, on a
 * DLNA renderer driven through a DlnaController. Views and fields are used on the main thread.
 * Controller calls run one at a time on a single-thread executor and report back by posting
 * numbered messages to hdr, which updates the progress display and detects the end of a track.
 * change picks a track and routes it to send or playLocal, and playDone moves on after a track
 * ends.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.MediaInfo;
import com.velvono.newsmart.utils.DlnaController;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.NetUtils;
import com.velvono.newsmart.utils.ResUtil;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.view.AlbumAnim;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.NextAnim;
import com.velvono.newsmart.view.SelectDlnaDialog;

import org.cybergarage.upnp.Device;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the list "musics" from "pos", one after another, here or on a TV (DLNA). The album art
 * turns while playing and slides away on previous/next.
 */
public class MusicActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	private Context context = null;
	private List<MediaInfo> musics = null;
	/**
	 * Position in musics of the current track; change keeps it in 0..size-1.
	 */
	private int index = 0;
	private MediaPlayer player = null;

	private TextView title = null;
	private TextView curTxt = null;
	private TextView totalTxt = null;
	private SeekBar seekBar = null;
	private ImageView play = null;
	private ImageView album = null;
	private ImageView oldAlbum = null;
	private View push = null;
	private final AlbumAnim albumAnim = new AlbumAnim();

	/**
	 * Track length in ms; while it is 0 the progress bar stays at 0 and message 3 cannot end a
	 * track.
	 */
	private int duration = 0;
	/**
	 * Last shown play position in ms; push resumes local playback from it when a cast ends.
	 */
	private int position = 0;
	/**
	 * User pause flag shared by both modes; while it is set, playLocal prepares the file without
	 * starting it.
	 */
	private boolean paused = false;
	/** set while the music plays on a TV; its calls run one by one on exec */
	private DlnaController controller = null;
	private final ExecutorService exec = Executors.newSingleThreadExecutor();
	/**
	 * Non-null only between cast and the first message 5 reply, which is how that reply is told
	 * apart.
	 */
	private LoadDialog dialog = null;

	/**
	 * 0 progress tick (1 s); 1 TV duration in arg1; 2 ask the TV for the duration; 3 TV position in
	 * arg1; 5 TV took the music (arg1 1) or not.
	 */
	private Handler hdr = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages posted from exec can arrive after onDestroy, which nulls player; they are
			// dropped here.
			if (player == null)
			{
				return;
			}
			// Read once so the branch and the lambdas below use one controller even if push clears
			// the field meanwhile.
			final DlnaController c = controller;
			switch (msg.what)
			{
				case 0:
					// Dropping a queued tick keeps a single 1 s loop alive when ticks are sent
					// from several places.
					hdr.removeMessages(0);
					if (c != null)
					{
						// The TV answers in seconds text, converted to ms and delivered as message
						// 3, which shows it and schedules the next tick.
						exec.execute(() -> hdr.obtainMessage(3, Util.TimeStrToInt(c.getPositionInfo()) * 1000, 0).sendToTarget());
					}
					else
					{
						setPlayInfo(player.getCurrentPosition());
					}
					break;
				case 1:
					if (c != null)
					{
						duration = msg.arg1;
						// A length of 0 means the TV does not know it yet, so ask again in 1 s;
						// once it is known the progress loop starts.
						if (duration == 0)
						{
							hdr.sendEmptyMessageDelayed(2, 1000);
						}
						else
						{
							totalTxt.setText(Util.TimeIntToStr(duration));
							hdr.sendEmptyMessage(0);
						}
					}
					break;
				case 2:
					if (c != null)
					{
						exec.execute(() -> hdr.obtainMessage(1, Util.TimeStrToInt(c.getMediaDuration()) * 1000, 0).sendToTarget());
					}
					break;
				case 3:
					if (c != null && !paused)
					{
						setPlayInfo(msg.arg1);
						// The TV gives no completion event, so a track counts as done within 1 s
						// of its end: with duration 180000 and position 179500, 500 ≤ 1000 moves
						// on.
						if (duration > 0 && duration - msg.arg1 <= 1000)
						{
							playDone();
						}
					}
					break;
				case 5:
					if (c == null)
					{
						break;
					}
					// Only the reply to cast finds dialog set; replies to later sends from change
					// skip the first-time steps.
					boolean first = dialog != null;
					if (first)
					{
						dialog.closeDialog();
						dialog = null;
					}
					if (msg.arg1 == 1)
					{
						if (first)
						{
							HintDialog.showToast(context, R.string.push_suc, null);
							push.setSelected(true);
							// The local player stops only once the TV has accepted the track.
							player.stop();
						}
						hdr.sendEmptyMessageDelayed(2, 1000);
					}
					else
					{
						HintDialog.showToast(context, R.string.push_fail, null);
						// On a first failure the cast is dropped and the local player, paused by
						// cast, resumes; a failure on a later track leaves the cast in place.
						if (first)
						{
							controller = null;
							player.start();
							hdr.sendEmptyMessage(0);
						}
					}
					break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		context = this;
		// musics must be a non-empty list, since change uses its size as the modulus.
		musics = (List<MediaInfo>) getIntent().getSerializableExtra("musics");
		index = getIntent().getIntExtra("pos", 0);
		Logcat.i("MusicActivity onCreate pos=" + index + " musics=" + musics.size());

		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		title = (TextView) findViewById(R.id.titleText);
		View back = findViewById(R.id.backBtn);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);
		push = findViewById(R.id.dlnaBtn);
		push.setOnClickListener(this);
		push.setVisibility(View.VISIBLE);

		curTxt = (TextView) findViewById(R.id.tv_current);
		totalTxt = (TextView) findViewById(R.id.tv_total);
		seekBar = (SeekBar) findViewById(R.id.sb_progress);
		seekBar.setOnSeekBarChangeListener(this);
		play = (ImageView) findViewById(R.id.iv_play);
		play.setOnClickListener(this);
		findViewById(R.id.iv_prev).setOnClickListener(this);
		findViewById(R.id.iv_next).setOnClickListener(this);
		album = (ImageView) findViewById(R.id.img_album);
		oldAlbum = (ImageView) findViewById(R.id.img_old);

		// Step 0 starts the track at pos without the slide animation.
		change(0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Logcat.i("MusicActivity onDestroy");
		// Removing messages and nulling player before stopping the TV keeps late replies away from
		// the released player; shutdown still runs the queued stop.
		hdr.removeCallbacksAndMessages(null);
		player.release();
		player = null;
		final DlnaController c = controller;
		if (c != null)
		{
			exec.execute(() -> c.stop());
		}
		exec.shutdown();
	}

	@Override
	public void onClick(View v)
	{
		final DlnaController c = controller;
		switch (v.getId())
		{
			case R.id.backBtn:
				finish();
				break;
			case R.id.dlnaBtn:
				push();
				break;
			case R.id.iv_prev:
				change(-1);
				break;
			case R.id.iv_next:
				change(1);
				break;
			case R.id.iv_play:
				// The flag flips for both modes; pausing removes the pending tick, and resuming
				// sends one to restart the 1 s loop.
				paused = !paused;
				play.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
				if (paused)
				{
					albumAnim.onPause();
					hdr.removeMessages(0);
					if (c != null)
					{
						exec.execute(() -> c.pause());
					}
					else
					{
						player.pause();
					}
				}
				else
				{
					albumAnim.onResume();
					if (c != null)
					{
						exec.execute(() -> c.play());
					}
					else
					{
						player.start();
					}
					hdr.sendEmptyMessage(0);
				}
				break;
		}
	}

	/** Casts to the only TV found, or lets the user pick one; a second tap ends the cast. */
	private void push()
	{
		if (controller == null)
		{
			if (!NetUtils.isWifiConnected(this))
			{
				HintDialog.showToast(this, R.string.no_wifi, null);
			}
			else if (DlnaActivity.listDev != null && DlnaActivity.listDev.size() == 1)
			{
				cast(DlnaActivity.listDev.get(0));
			}
			else
			{
				new SelectDlnaDialog(context, new SelectDlnaDialog.CallBack()
				{
					@Override
					public void onSelDevice(Device device)
					{
						// A pick made while a cast is still pending is ignored.
						if (dialog == null)
						{
							cast(device);
						}
					}
				});
			}
		}
		else
		{
			final DlnaController c = controller;
			// Clearing controller first makes any TV reply already on its way fall through the c
			// != null checks.
			controller = null;
			exec.execute(() -> c.stop());
			push.setSelected(false);
			HintDialog.showToast(this, R.string.stop_push, null);
			hdr.removeCallbacksAndMessages(null);
			// Local playback resumes at the last position the TV reported, keeping the current
			// pause state.
			playLocal(position);
		}
	}

	private void cast(Device device)
	{
		// Local play is paused rather than stopped so it can resume if the TV refuses the track.
		player.pause();
		hdr.removeMessages(0);
		paused = false;
		play.setImageResource(android.R.drawable.ic_media_pause);
		albumAnim.onResume();
		controller = new DlnaController(device);
		dialog = new LoadDialog(context, R.string.pushing);
		send(musics.get(index));
	}

	/** Has the TV load and play media; the answer comes as message 5. */
	private void send(final MediaInfo media)
	{
		final DlnaController c = controller;
		// && makes play run only when setUrl succeeded; arg1 is 1 only if both returned true.
		exec.execute(() -> hdr.obtainMessage(5, c.setUrl(context, media) && c.play() ? 1 : 0, 0).sendToTarget());
	}

	/** Moves step places along the list (0 for the current one) and plays it from the start. */
	private void change(int step)
	{
		// Adding size before the modulus wraps both ways: with 5 tracks, index 0 and step -1 give
		// 4, index 4 and step 1 give 0.
		index = (index + step + musics.size()) % musics.size();
		MediaInfo media = musics.get(index);
		Logcat.i("play music======>" + media);
		title.setText(media.getmName());
		showAlbum(media, step);

		// Clears ticks and queued TV replies for the old track so they cannot overwrite the new
		// track's display.
		hdr.removeCallbacksAndMessages(null);
		paused = false;
		play.setImageResource(android.R.drawable.ic_media_pause);
		duration = 0;
		curTxt.setText(R.string.init_time);
		totalTxt.setText(R.string.init_time);
		seekBar.setProgress(0);
		if (controller != null)
		{
			send(media);
		}
		else
		{
			playLocal(0);
		}
	}

	private void showAlbum(MediaInfo media, int step)
	{
		if (step != 0)
		{
			// The outgoing cover is copied to oldAlbum and slid up for next or down for previous,
			// starting from the value albumAnim.getR() returns.
			oldAlbum.setImageDrawable(album.getDrawable());
			oldAlbum.startAnimation(new NextAnim(albumAnim.getR(), 0, step > 0 ? -album.getHeight() : album.getHeight()));
		}
		// The embedded cover is scaled to a 240 dp square; files without one show
		// ResUtil.defMusic.
		Bitmap bmp = ResUtil.getAlbum(media.getmPath(), Util.dp2px(this, 240));
		album.setImageBitmap(bmp != null ? bmp : ResUtil.defMusic);
		albumAnim.onClear();
		album.startAnimation(albumAnim);
	}

	private void playLocal(int from)
	{
		MediaInfo media = musics.get(index);
		try
		{
			// reset returns the player to idle so a new source can be set whatever state it was
			// in; prepare blocks until the file is ready.
			player.reset();
			player.setDataSource(media.getmPath());
			player.prepare();
		}
		catch (Exception e)
		{
			Logcat.e("MusicActivity play error==>" + e.toString());
			HintDialog.showToast(this, R.string.play_error, media.getmName());
			return;
		}
		duration = player.getDuration();
		totalTxt.setText(Util.TimeIntToStr(duration));
		// from is 0 for a new track, or the TV position when a cast ends.
		player.seekTo(from);
		if (paused)
		{
			return;
		}
		player.start();
		hdr.sendEmptyMessage(0);
	}

	private void setPlayInfo(int cur)
	{
		position = cur;
		curTxt.setText(Util.TimeIntToStr(cur));
		// Percent of the track, capped at 100: 90000 ms of 180000 gives 50; an unknown duration
		// shows 0.
		seekBar.setProgress(duration <= 0 ? 0 : Math.min(100, cur * 100 / duration));
		// Each tick schedules the next, which makes the 1 s loop.
		hdr.sendEmptyMessageDelayed(0, 1000);
	}

	/** After a song the next one plays; after the last the screen closes, as VideoActivity does. */
	private void playDone()
	{
		// Unlike change, reaching the end of the list does not wrap.
		if (index + 1 < musics.size())
		{
			change(1);
		}
		else
		{
			HintDialog.showToast(this, R.string.play_done, musics.get(index).getmName());
			finish();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Logcat.i("MusicActivity onCompletion");
		playDone();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Logcat.e("MusicActivity onError! what=" + what);
		HintDialog.showToast(this, R.string.play_error, musics.get(index).getmName());
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion
		// and playback stays on the failed track.
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
	{
		if (fromUser)
		{
			// Only drags update the label: progress 25 of 200000 ms shows 00:50.
			curTxt.setText(Util.TimeIntToStr(progress * duration / 100));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar sb)
	{
		// Stops ticks so the 1 s update does not move the thumb during a drag.
		hdr.removeMessages(0);
	}

	@Override
	public void onStopTrackingTouch(SeekBar sb)
	{
		final int total = sb.getProgress() * duration / 100;
		final DlnaController c = controller;
		if (c != null)
		{
			// The TV takes the seek target as HH:MM:SS text.
			exec.execute(() -> c.seek(Util.TimeIntToStrH(total)));
		}
		else
		{
			player.seekTo(total);
		}
		// Ticks restart only when not paused, since onStartTrackingTouch stopped them.
		if (!paused)
		{
			hdr.sendEmptyMessage(0);
		}
	}
}
