/*
 * Plays a camera's live stream in one of four OpenGL player views and wraps it in controls:
 * portrait and landscape layouts, auto-hiding toolbars, pan and tilt by buttons or fling gestures,
 * pinch zoom, preset positions, screenshots, MP4 recording, press-to-talk and arming or disarming
 * the device alarm. onCreate reads the device name, DeviceInfo and LoginHandle from the intent,
 * builds the four NVMediaPlayer views and sets mIsPlaying, so that onResume starts playback on the
 * window returned by Player.CurrentSelPlayer(). Worker threads report back through two Handlers:
 * handler carries preset, toolbar-timer and progress-bar messages, and hdr carries alarm results.
 * The timer and PTZ loops end through the generation counters timerThreadID and ptzTimerThreadID,
 * and the preset worker reports only while m_nPTZXID still matches it. The press flags,
 * nToolsViewShowTickCount and mIsPlaying are shared between the UI thread and these loops.
 */
package com.velvono.newsmart.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.custom.RoundCornerImageView;
import com.macrovideo.sdk.defines.Defines;
import com.macrovideo.sdk.media.LibContext;
import com.macrovideo.sdk.media.LoginHandle;
import com.macrovideo.sdk.media.LoginHelperEX;
import com.macrovideo.sdk.media.NVMediaPlayer;
import com.macrovideo.sdk.media.Player;
import com.macrovideo.sdk.objects.PTZXPoint;
import com.macrovideo.sdk.setting.AlarmAndPromptInfo;
import com.macrovideo.sdk.setting.DeviceAlarmAndPromptSettingEX;
import com.macrovideo.sdk.tools.Functions;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.LocalDefines;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemLongClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * 播放界面
 */
@SuppressLint("NewApi")
public class NVPlayerPlayActivity extends FragmentActivity implements
		OnClickListener, OnTouchListener, OnItemClickListener,
		OnMenuItemClickListener, OnMenuItemLongClickListener {

	// 传值设备信息
	private int m_nID = 0;
	/**
	 * Copied from deviceParam in onCreate. The adapter compares it with
	 * LocalDefines._PTZXPointDevID before reading stored preset images, and the preset-save
	 * handler uses it as the key for storing new ones.
	 */
	private int m_nDeviceID = 0;// nId.

	static final int SP_DATA = 127;

	private String m_strName = null;
	/**
	 * Read from the "camera" extra; onCreate finishes the activity when it is null. The alarm
	 * threads pass it to the SDK calls, and the context menu forwards it to the playback and
	 * record-settings screens.
	 */
	private DeviceInfo camera = null;
	private int m_nAddType = 0;
	/**
	 * Whether the device accepts two-way audio. When it is false, pressing either mic button shows
	 * a toast instead of starting talk.
	 */
	private boolean m_bSpeak = false;
	// 是否支持镜像
	private boolean m_bReversePRI = true;
	// 雲台控制狀態
	private boolean m_bPTZ = false;
	// 设备是否支持预置点
	private boolean m_bPTZX = false;
	// 预置點个数
	private int m_nPTZXCount = 0;
	// 声音设置
	private boolean mPlaySound = false;
	/**
	 * Toggle state for txt_ImageGQL. While it is true, the next tap switches to stream type 1 and
	 * shows the HD label; while false, the next tap goes back to type 0.
	 */
	private boolean m_isHD = true;

	// 工具栏，默认显示
	private View layoutTopBar = null;
	// 播放窗口
	private LinearLayout layoutCenter = null;
	// PTZ控制
	private boolean bIsLeftPressed = false;
	/**
	 * These four flags are set by the PTZ buttons' touch handling on the UI thread. PTZTimerThread
	 * polls them to send repeated moves, and onFling ignores gestures while any of them is set.
	 */
	private boolean bIsRightPressed = false;
	private boolean bIsUpPressed = false;
	private boolean bIsDownPressed = false;
	/**
	 * True while a talk button is held down. handler will not auto-hide the landscape toolbars
	 * while it is set.
	 */
	private boolean mIsSpeaking = false;
	/**
	 * Pixel sizes from DisplayMetrics, read in onCreate and again on each configuration change;
	 * all the layout sizes below are derived from them.
	 */
	int mScreenWidth = 0; // 屏幕宽
	int mScreenHeight = 0; // 屏幕高

	/**
	 * Passed to StartPlay. 0 highlights btnSmooth and 1 highlights btnHD; onStreamTypeChange
	 * restarts playback whenever it changes.
	 */
	private int mStreamType = 0; // 码率

	private Button btnHD = null;
	private Button btnSmooth = null;

	/**
	 * A click here goes to the recording path (SaveRecordFile), and the button's background and
	 * the tBtnImageQl label show whether a recording is running.
	 */
	private Button mBtnImageQl = null;
	private Button mBtnMic = null;
	private Button mBtnReverse = null;
	private Button mBtnScreenShot = null;

	private TextView tBtnImageQl = null;
	private TextView tBtnMic = null;
	private TextView tBtnReverse = null;
	private TextView tBtnSound = null;

	/**
	 * Landscape copies of the mic, reverse and screenshot buttons. onClick and onTouch treat them
	 * the same way as the portrait buttons.
	 */
	private Button mBtnMic2 = null;
	private Button mBtnReverse2 = null;
	private Button mBtnScreenShot2 = null;

	// 播放连接句柄
	NVMediaPlayer glViews[] = { null, null, null, null };
	/**
	 * containers[i] hosts glViews[i]. ConnectGLViewToPlayer adds each view to the container with
	 * the same index.
	 */
	LinearLayout containers[] = { null, null, null, null };
	/**
	 * FullScreenMode treats row 0 as holding windows 0 and 1 and row 1 as holding windows 2 and 3:
	 * it shows only the row that holds the chosen window.
	 */
	private View top_bottom[] = new View[2];
	/**
	 * Per-window wrappers and selection highlights. OnGLPlayViewSelected keeps exactly one
	 * background visible.
	 */
	private View parentContainers[] = new View[4];
	private View backgroundContainers[] = new View[4];
	private ImageView img_v[] = new ImageView[4];

	/**
	 * The orientation last applied by ShowLandscapeView or ShowPortrailView. The toolbar auto-hide
	 * and single-tap hide act only when this is landscape.
	 */
	private int nScreenOrientation = Configuration.ORIENTATION_PORTRAIT;

	private GestureDetector mGestureDetector = null; // 手势识别
	private ScaleGestureDetector mScaleGestureDetector = null; // 手势缩放

	/**
	 * Local mirror state, used only when the device has no reverse support of its own
	 * (m_bReversePRI false). startPlay applies it again after every restart.
	 */
	private boolean mIsReverse = false; // 镜像	

	private View alarmLyt = null;
	private ImageView alarmIco = null;
	private TextView alarmTxt = null;

	/**
	 * True in the portrait layout and false in landscape. showToolsViews uses it to choose between
	 * the portrait bars and the landscape overlays.
	 */
	private boolean bAnyway = true;
	/**
	 * Distances are in pixels and the velocity is in pixels per second, as reported by
	 * GestureDetector. onCreate replaces FLING_MAX_DISTANCE with a third of the screen width, and
	 * onFling divides by it to get the step count.
	 */
	private int FLING_MIN_DISTANCE = 10; // X轴的距离
	private int FLING_MIN_VELOCITY = 80; // X轴的移动速度
	private int FLING_MAX_DISTANCE = FLING_MIN_DISTANCE; // PTZ move step .
	
	static final short SHOWCODE_LOADING = 1001;
	static final short SHOWCODE_NEW_IMAGE = 1002;
	static final short SHOWCODE_VIDEO = 1004;
	static final short SHOWCODE_STOP = 2001;
	static final short SHOWCODE_HAS_DATA = 3001;

	static final short STAT_CONNECTING = 2001;
	static final short STAT_LOADING = 2002;
	static final short STAT_DECODE = 2003;
	static final short STAT_STOP = 2004;
	static final short STAT_DISCONNECT = 2005;
	static final short STAT_RESTART = 2006;
	static final short STAT_MR_BUSY = 2007;
	static final short STAT_MR_DISCONNECT = 2008;
	static final int CMD_REQUEST = 0x9101;
	static final int CMD_AFFIRM = 0x9102;
	static final int CMD_EXIT = 0x9103;
	static final int CMD_ACCEPT = 0x9104;
	static final int CMD_CONNECTINFO = 0x9105;
	static final int CMD_STREAMHEAD = 0x9106;
	static final int CMD_UDPSHAKE = 0x9107;
	static final int CMD_ASKFORCNLNUM = 0x9108;
	static final int CMD_CHECKPSW = 0x9109;

	static final int SIZE_CMDPACKET = 128;
	static final int SESSION_FRAME_BUFFER_SIZE = 65536;
	static final int SEND_BUFFER_HEADER_SIZE = 8;
	/**
	 * 63 * 8 gives 504 data bytes, so SEND_BUFFER_SIZE is 504 + 8 = 512.
	 */
	static final int SEND_BUFFER_DATA_SIZE = 63 * SEND_BUFFER_HEADER_SIZE;
	static final int SEND_BUFFER_SIZE = SEND_BUFFER_DATA_SIZE
			+ SEND_BUFFER_HEADER_SIZE;

	/**
	 * Shared by the preset popup and the PTZ popup, so only one of them is open at a time. onClick
	 * refuses to open another while isShowing() is true, and showToolsViews and ShowLandscapeView
	 * dismiss it.
	 */
	private PopupWindow popupWindowMore = null;

	private ListView lvPreset = null; // 預置點列表
	private ProgressBar progressBarPresetConfig = null;
	private LinearLayout layoutRecord = null;
	private LinearLayout layoutPresetConfig = null;
	private LinearLayout layoutReverse = null;
	private LinearLayout layoutMicBtn = null;

	/**
	 * Created by presetList each time the preset popup opens. handler refreshes it after a preset
	 * is saved.
	 */
	private PTZXPiontAdapter ptzxAdapter = null;

	/**
	 * Required login and capability data from the "device_param" extra. startPlay, preset calls,
	 * recording and the capability flags all read it.
	 */
	private LoginHandle deviceParam = null; // 播放句柄

	/**
	 * Set while an MP4 recording runs on the selected player. onStop and the exit dialog stop the
	 * recording and reset the button when it is set.
	 */
	private boolean isRecording = false; // 录制mp4

	/**
	 * One handler that serves three senders, told apart by arg1: the PTZX_RESULT codes come from
	 * PTZXThread, 3 comes from TimerThread, and any other value is read as a progress-bar command
	 * for the window in arg2.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			int result = message.arg1; // 配置预置点返回结果
			if (result == PTZX_RESULT_OK) {
				progressBarPresetConfig.setVisibility(ProgressBar.GONE);
				int nIndex = message.arg2;
				// Only preset indexes 0 to 8 get a snapshot stored; higher indexes still report
				// success but keep no image.
				if (nIndex >= 0 && nIndex < 9) {
					// 组装成图片
					Bitmap curImage = getPTZXImage();
					LocalDefines.updatePTZXPoints(m_nDeviceID, nIndex,
							curImage);
				}
				HintDialog.showToast(NVPlayerPlayActivity.this,
						R.string.presetOK,null);

				if (ptzxAdapter != null)
					ptzxAdapter.notifyDataSetChanged();
			} else if (result == PTZX_RESULT_FAIL) {
				progressBarPresetConfig.setVisibility(ProgressBar.GONE);
				HintDialog.showToast(NVPlayerPlayActivity.this,
						R.string.presetFail,null);
			}else if(result == 3){
				if (!NVPlayerPlayActivity.this.mIsSpeaking && nScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					// An open popup extends the countdown by five more seconds instead of hiding
					// the bars underneath it.
					if (popupWindowMore != null && popupWindowMore.isShowing()) {
						nToolsViewShowTickCount = 5;
					} else {
						hideToolsViews();
					}
				}
			}else{
				// The progress-bar command: arg2 picks window 0 to 3, arg1 equal to 1 shows its
				// spinner and any other value hides it. An arg2 outside 0 to 3 does nothing.
				int sel = message.arg2;
				switch (sel) {
				case 0:
					if (message.arg1 == 1)
						Player.ShowProgressBar(0, true);
					else
						Player.ShowProgressBar(0, false);
					break;

				case 1:
					if (message.arg1 == 1)
						Player.ShowProgressBar(1, true);
					else
						Player.ShowProgressBar(1, false);
					break;

				case 2:
					if (message.arg1 == 1)
						Player.ShowProgressBar(2, true);
					else
						Player.ShowProgressBar(2, false);
					break;

				case 3:
					if (message.arg1 == 1)
						Player.ShowProgressBar(3, true);
					else
						Player.ShowProgressBar(3, false);
					break;
				}
			}
		}
	};

	private LinearLayout llPlayTalkback = null;
	/**
	 * Codes placed in arg1 by PTZXThread. They are far from 3 and from 1, so handler never
	 * confuses them with the timer or progress-bar messages.
	 */
	private static final int PTZX_RESULT_OK = 1111;
	private static final int PTZX_RESULT_FAIL = 1112;
	private ImageView ivPresetLandscape = null;
	/**
	 * Created fresh by ptzContorlPopuwindow each time the PTZ popup opens. hasPTZXPRI disables
	 * them, so it must not run before the popup has been opened once.
	 */
	private Button btnPTZLeft = null;
	private Button btnPTZRight = null;
	private Button btnPTZUP = null;
	private Button btnPTZDown = null;

	private Button btnPresetConfig = null;
	private Button btn_lastDevice = null;
	private Button btn_nextDevice = null;
	private Button button_Cloud_Terrace = null;

	private Button mBtnSound = null;
	private Button mBtnSound2 = null;

	private LinearLayout layout_Cloud_Terrace = null;
	/**
	 * The landscape overlay bars. showToolsViews and hideToolsViews switch them in the opposite
	 * way to the portrait bars.
	 */
	private RelativeLayout llLandscape = null;
	private LinearLayout llLandscapeDefinition = null;
	private LinearLayout layout_ScreenShot = null;
	private LinearLayout layoutBottomBar = null;
	private LinearLayout rlvideoSetting = null;
	private LinearLayout RlVertical = null;
	private LinearLayout llVertical = null;
	private TextView txt_ImageGQL = null;

	/**
	 * The top-right menu. onBackPressed and onConfigurationChanged dismiss it first when it is
	 * showing.
	 */
	private ContextMenuDialogFragment mMenuDialogFragment;

	/**
	 * Request codes that onRequestPermissionsResult uses to decide which action to run again or
	 * explain once the user answers.
	 */
	private static final int PERMISSION_REQUEST_MICROPHONE = 2;
	private static final int PERMISSION_REQUEST_STORAGE_SCREENSHOT = 3;
	private static final int PERMISSION_REQUEST_STORAGE_RECORD = 4;

	private Context context = null;
	/**
	 * Non-null while an arm or disarm request is in flight. setAlarm returns at once while it is
	 * set, and hdr closes it and clears it when the result arrives.
	 */
	private LoadDialog dialog = null;

	/**
	 * Back closes the context menu first; only a second back, with no menu showing, goes through
	 * the exit confirmation.
	 */
	@Override
	public void onBackPressed() {
		if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
			mMenuDialogFragment.dismiss();
		} else {
			exitCurrentActivity();
		}
	}

	// 读取系统参数
	private void readSystemParam() {
		// The sound setting defaults to true, so audio is on the first time the screen is opened.
		SharedPreferences preferences = getSharedPreferences(
				"systemConfig.xml", Context.MODE_PRIVATE);
		mPlaySound = preferences.getBoolean("sounds", true);
	}

	// 写入系统参数
	public boolean writeSystemParam() {
		// commit() writes synchronously. The method returns true even if the write fails.
		SharedPreferences preferences = getSharedPreferences(
				"systemConfig.xml", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("sounds", mPlaySound);
		editor.commit();
		return true;
	}

	// 挂起销毁视图
	public void onPause() {
		// Pausing the GL views before super keeps rendering from running while the activity is in
		// the background.
		Logcat.v("nvplay onPause nScreenOrientation="+nScreenOrientation);
		OnPlayersPuase();
		super.onPause();
	}

	// 重启恢复视图
	public void onResume() {
		// The four current views are handed to LibContext again on each resume, because onDestroy
		// and exitCurrentActivity clear that context.
		LibContext.SetContext(glViews[0], glViews[1], glViews[2], glViews[3]);
		Logcat.v("nvplay onResume nScreenOrientation="+nScreenOrientation);
		OnPlayersResume();

		// Bumping timerThreadID ends any earlier TimerThread loop, so only the new thread counts
		// down. The toolbars stay visible for about seven seconds after resume.
		nToolsViewShowTickCount = 8;
		timerThreadID++;
		new TimerThread(timerThreadID).start(); // 工具栏自动隐藏计时

		// onCreate sets mIsPlaying to true, so the first resume starts the stream. onStop stops
		// all players without clearing the flag, so coming back to the screen restarts playback.
		if (mIsPlaying)
			startPlay();
		else
			stopPlay(true);

		// Taken from the real configuration after the layout work, so the toolbar logic matches
		// the current orientation.
		nScreenOrientation = getResources().getConfiguration().orientation;
		Logcat.d("nvplay onResume end nScreenOrientation="+nScreenOrientation);
		super.onResume();
	}

	public void OnPlayersResume() {
		for (int i = 0; i < 4; i++) {
			if (glViews[i] != null)
				glViews[i].onResume();
		}
	}

	// 销毁退出应用
	public void onDestroy() {
		// The arrays are set to null after LibContext.ClearContext. Anything that still reads
		// glViews after this point will throw.
		Logcat.v("nvplay onDestroy nScreenOrientation="+nScreenOrientation);
		LibContext.ClearContext();
		glViews = null;
		containers = null;
		top_bottom = null;
		parentContainers = null;
		backgroundContainers = null;
		img_v = null;
		super.onDestroy();
	}

	/**
	 * Raising timerThreadID ends the toolbar timer. LibContext.stopAll halts the streams, and a
	 * running recording is stopped on the selected player so that the MP4 is closed before the
	 * screen goes away.
	 */
	public void onStop() {
		Logcat.v("nvplay onStop nScreenOrientation="+nScreenOrientation);
		timerThreadID++;
		LibContext.stopAll();

		// The record button is reset even when nothing was recording, so the UI always comes back
		// in the idle state.
		tBtnImageQl.setText(getString(R.string.str_recording));
		mBtnImageQl.setBackgroundResource(R.drawable.btn_recording);

		if (isRecording)
			glViews[Player.CurrentSelPlayer()].StopRecord();

		isRecording = false;
		super.onStop();
	}

	/**
	 * Sizes the video area for landscape as 16:9 based on the screen height, capped at the screen
	 * width. For example, on a 2340x1080 screen the width is 1080 * 1.777778 = 1920 pixels,
	 * centred; on a 1920x1080 screen it reaches 1920 and is capped to the full width.
	 */
	private void ShowLandscapeView() {
		Logcat.v("ShowLandscapeView");
		rlvideoSetting.setVisibility(TextView.GONE);
		// Locks on the activity because ShowPortrailView can call this method from inside its own
		// synchronized block; the lock is reentrant.
		synchronized (this) {
			bAnyway = false;

			nToolsViewShowTickCount = 5; // 隐藏工具条及按钮栏

			int targetWidth = mScreenWidth;
			int targetHeight = mScreenHeight;

			// full mScreenHeight
			targetWidth = (int) (mScreenHeight * 1.777778);
			if (targetWidth >= mScreenWidth) {
				targetWidth = mScreenWidth;
			}

			if (popupWindowMore != null) {
				popupWindowMore.dismiss();
			}

			// hideToolsViews sets the tick count back to 0, so landscape starts with the bars
			// hidden until the user taps.
			hideToolsViews();

			// go fullScreen
			if (layoutCenter != null) {
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
						targetWidth, targetHeight);
				rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				layoutCenter.setLayoutParams(rp);
				layoutCenter.setPadding(0, 0, 0, 0);
			}

			// Each player is told about the new orientation so it can adjust its own rendering.
			nScreenOrientation = Configuration.ORIENTATION_LANDSCAPE;
			for (int i = 0; i < 4; i++) {
				if (glViews[i] != null)
					glViews[i].onOreintationChange(nScreenOrientation);
			}
		}
	}

	/**
	 * Builds the portrait layout: video at the top taking 60% of the usable height, controls below
	 * taking 40%. If the metrics show width greater than height, it falls back to the landscape
	 * layout.
	 */
	private void ShowPortrailView() {
		Logcat.v("ShowPortrailView");
		rlvideoSetting.setVisibility(TextView.VISIBLE);
		synchronized (this) {
			if (m_bPTZX)
				btnPresetConfig.setVisibility(Button.VISIBLE);

			if (mScreenWidth > mScreenHeight) {
				ShowLandscapeView();
				return;
			}

			// back from fullScreen
			int topMargin = (int) (45 * getResources().getDisplayMetrics().density + 0.5f);

			bAnyway = true;
			showToolsViews();

			// The status bar is subtracted first. For example, a 1920 pixel tall screen with a 72
			// pixel bar gives 1848 usable pixels: 1108 for the video (60%) and 739 for the
			// controls (40%).
			int targetWidth = mScreenWidth;
			int statusBarHeight = LocalDefines.getStatusBarHeight(this);
			int targetHeight = (int) ((mScreenHeight - statusBarHeight) * 0.6);

			targetWidth = mScreenWidth;
			int vertY = (int) ((mScreenHeight - statusBarHeight) * 0.4);

			LinearLayout.LayoutParams vertParams = new LinearLayout.LayoutParams(
					targetWidth, vertY);
			RlVertical.setLayoutParams(vertParams);

			// Square control buttons sized at 14% of the screen width; a 1080 pixel wide screen
			// gives 151 by 151 pixels.
			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
					(int) (mScreenWidth * 0.14),
					(int)(mScreenWidth * 0.14));
			
			if (layoutCenter != null) {
				RelativeLayout.LayoutParams layoutCenterParams = new RelativeLayout.LayoutParams(
						targetWidth, targetHeight);

				// return from fullScreen
				layoutCenterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
						RelativeLayout.TRUE);
				layoutCenter.setLayoutParams(layoutCenterParams);
				layoutCenter.setPadding(0, topMargin, 0, 0);
			}

			// Each check is on the button's wrapper layout, but the size is applied to the button
			// inside it.
			if (layoutPresetConfig != null)
				btnPresetConfig.setLayoutParams(btnParams);

			if (layout_Cloud_Terrace != null)
				button_Cloud_Terrace.setLayoutParams(btnParams);

			if (layout_ScreenShot != null)
				mBtnScreenShot.setLayoutParams(btnParams);

			if (layoutReverse != null)
				mBtnReverse.setLayoutParams(btnParams);

			if (layoutMicBtn != null)
				mBtnMic.setLayoutParams(btnParams);

			if (layoutRecord != null)
				mBtnImageQl.setLayoutParams(btnParams);

			nScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
			for (int i = 0; i < 4; i++) {
				if (glViews[i] != null)
					glViews[i].onOreintationChange(nScreenOrientation);
			}
		}
	}

	/**
	 * The menu is dismissed, the metrics and shared resources are reloaded, and then the layout
	 * matching the new orientation is applied. Orientations other than portrait or landscape
	 * change nothing here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
			mMenuDialogFragment.dismiss();
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		LocalDefines.loadResource(this.getResources());

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ShowLandscapeView();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			ShowPortrailView();
		}

		Logcat.v("onConfigurationChanged end orientantin="+newConfig.orientation+" nScreenOrientation="+nScreenOrientation);
	}

	/**
	 * Must run before ConnectGLViewToPlayer and FullScreenMode, both of which index these arrays.
	 */
	public void InitGLContainers() {
		top_bottom[0] = findViewById(R.id.playContainerTop);
		top_bottom[1] = findViewById(R.id.playContainerBottom);
		parentContainers[0] = findViewById(R.id.playContainerParent1);
		parentContainers[1] = findViewById(R.id.playContainerParent2);
		parentContainers[2] = findViewById(R.id.playContainerParent3);
		parentContainers[3] = findViewById(R.id.playContainerParent4);
		backgroundContainers[0] = findViewById(R.id.playContainer1background);
		backgroundContainers[1] = findViewById(R.id.playContainer2background);
		backgroundContainers[2] = findViewById(R.id.playContainer3background);
		backgroundContainers[3] = findViewById(R.id.playContainer4background);
		containers[0] = (LinearLayout) findViewById(R.id.playContainer1);
		containers[1] = (LinearLayout) findViewById(R.id.playContainer2);
		containers[2] = (LinearLayout) findViewById(R.id.playContainer3);
		containers[3] = (LinearLayout) findViewById(R.id.playContainer4);
	}

	void InitGLViewCloseButton() {
		img_v[0] = (ImageView) findViewById(R.id.close_but_0);
		img_v[1] = (ImageView) findViewById(R.id.close_but_1);
		img_v[2] = (ImageView) findViewById(R.id.close_but_2);
		img_v[3] = (ImageView) findViewById(R.id.close_but_3);
	}

	/**
	 * Shows or hides all four per-window close buttons together.
	 */
	void SetCloseButtonVisible(boolean bVisible) {
		if (bVisible == true) {
			img_v[0].setVisibility(View.VISIBLE);
			img_v[1].setVisibility(View.VISIBLE);
			img_v[2].setVisibility(View.VISIBLE);
			img_v[3].setVisibility(View.VISIBLE);
		} else {
			img_v[0].setVisibility(View.GONE);
			img_v[1].setVisibility(View.GONE);
			img_v[2].setVisibility(View.GONE);
			img_v[3].setVisibility(View.GONE);
		}
	}

	/**
	 * Each view is given the orientation at creation time and its window index 0 to 3.
	 * RENDERMODE_WHEN_DIRTY draws only when a render is requested instead of continuously.
	 */
	public void InitGLViewPlayer() {
		Logcat.v("InitGLViewPlayer nScreenOrientation="+nScreenOrientation);
		for (int i = 0; i < 4; i++) {
			glViews[i] = new NVMediaPlayer(getApplication(),
					nScreenOrientation, i);
			glViews[i].setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	/**
	 * Stops rendering on each view and drops the reference. Later calls that index glViews will
	 * then throw until the views are created again.
	 */
	public void ReleaseGLViewPlayer() {
		for (int i = 0; i < 4; i++) {
			if (glViews[i] != null) {
				glViews[i].DisableRender();
				glViews[i] = null;
			}
		}
	}

	public void OnPlayersPuase() {
		for (int i = 0; i < 4; i++) {
			if (glViews[i] != null)
				glViews[i].onPause();
		}
	}

	/**
	 * Needs both InitGLContainers and InitGLViewPlayer to have run first; a null container or view
	 * throws here.
	 */
	public void ConnectGLViewToPlayer() {
		for (int i = 0; i < 4; i++)
			containers[i].addView(glViews[i]);
	}

	/**
	 * Registers each spinner with Player under its window index; the progress-bar branch of
	 * handler addresses them by these same indexes.
	 */
	public void InitGLViewProgressbar() {
		Player.GetProgressBars(
				(ProgressBar) findViewById(R.id.spinner_0), 0);
		Player.GetProgressBars(
				(ProgressBar) findViewById(R.id.spinner_1), 1);
		Player.GetProgressBars(
				(ProgressBar) findViewById(R.id.spinner_2), 2);
		Player.GetProgressBars(
				(ProgressBar) findViewById(R.id.spinner_3), 3);
	}
	
	/**
	 * Sends all touches on the video area to this activity's onTouch, where the scale and PTZ
	 * gesture detectors read them.
	 */
	private void InitGLViewTouchEventEX() {
		if (layoutCenter == null) {
			return;
		}

		layoutCenter.setLongClickable(true);
		layoutCenter.setOnTouchListener(this);
	}
										  
	/**
	 * Gives each player view a double-tap toggle between one window and the 2x2 grid, and gives
	 * each close button a stop-and-clear action. A second ACTION_DOWN within 350 ms of the stored
	 * first one toggles: down events at 1000 and 1300 ms are 300 ms apart, so they switch modes.
	 * Each listener keeps its own isFullScreen state.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void InitGLViewTouchEvent() {
		glViews[0].setOnTouchListener(new OnTouchListener() {
			private long firstTouch = 0, secondTouch = 0;
			private boolean isFullScreen = false;

			public boolean onTouch(View v, MotionEvent event) {
				OnGLPlayViewSelected(0);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					secondTouch = event.getDownTime();
					if ((secondTouch - firstTouch) <= 350) {
						if (isFullScreen == false) {
							isFullScreen = true;
							FullScreenMode(0);
							LibContext.SwitchPlayingMode(0, isFullScreen);
						} else {
							isFullScreen = false;
							ExitFullScreenMode(0);
							LibContext.SwitchPlayingMode(0, isFullScreen);
						}
					} else {
						// A slow tap becomes the new reference time for detecting a double tap.
						firstTouch = secondTouch;
						if (Player.isWindowSelected(0))
							Player.isWindowPlaying(0);
					}
				}
				return false;
			}
		});
		glViews[1].setOnTouchListener(new OnTouchListener() {
			private long firstTouch = 0, secondTouch = 0;
			private boolean isFullScreen = false;

			public boolean onTouch(View v, MotionEvent event) {
				OnGLPlayViewSelected(1);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					secondTouch = event.getDownTime();
					if ((secondTouch - firstTouch) <= 350) {
						if (isFullScreen == false) {
							isFullScreen = true;
							FullScreenMode(1);
							LibContext.SwitchPlayingMode(1, isFullScreen);
						} else {
							isFullScreen = false;
							ExitFullScreenMode(1);
							LibContext.SwitchPlayingMode(1, isFullScreen);
						}
					} else {
						firstTouch = secondTouch;
						if (Player.isWindowSelected(1))
							Player.isWindowPlaying(1);
					}
				}
				return false;
			}
		});
		glViews[2].setOnTouchListener(new OnTouchListener() {
			private long firstTouch = 0, secondTouch = 0;
			private boolean isFullScreen = false;

			public boolean onTouch(View v, MotionEvent event) {
				OnGLPlayViewSelected(2);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					secondTouch = event.getDownTime();
					if ((secondTouch - firstTouch) <= 350) {
						if (isFullScreen == false) {
							isFullScreen = true;
							FullScreenMode(2);
							LibContext.SwitchPlayingMode(2, isFullScreen);
						} else {
							isFullScreen = false;
							ExitFullScreenMode(2);
							LibContext.SwitchPlayingMode(2, isFullScreen);
						}
					} else {
						firstTouch = secondTouch;
						if (Player.isWindowSelected(2))
							Player.isWindowPlaying(2);
					}
				}
				return false;
			}
		});
		glViews[3].setOnTouchListener(new OnTouchListener() {
			private long firstTouch = 0, secondTouch = 0;
			private boolean isFullScreen = false;

			public boolean onTouch(View v, MotionEvent event) {
				OnGLPlayViewSelected(3);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					secondTouch = event.getDownTime();
					if ((secondTouch - firstTouch) <= 350) {
						if (isFullScreen == false) {
							isFullScreen = true;
							FullScreenMode(3);
							LibContext.SwitchPlayingMode(3, isFullScreen);
						} else {
							isFullScreen = false;
							ExitFullScreenMode(3);
							LibContext.SwitchPlayingMode(3, isFullScreen);
						}
					} else {
						firstTouch = secondTouch;
						if (Player.isWindowSelected(3))
							Player.isWindowPlaying(3);
					}
				}
				return false;
			}
		});
		// Tapping a close button stops that window's stream and clears only its GL surface,
		// leaving the other windows as they are.
		img_v[0].setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logcat.d("close player 0");
				glViews[0].StopPlay();
				Player.ClearGLESScreen(glViews, false, 0);
				return false;
			}
		});
		img_v[1].setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logcat.d("close player 1");
				glViews[1].StopPlay();
				Player.ClearGLESScreen(glViews, false, 1);
				return false;
			}
		});
		img_v[2].setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logcat.d("close player 2");
				glViews[2].StopPlay();
				Player.ClearGLESScreen(glViews, false, 2);
				return false;
			}
		});
		img_v[3].setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Logcat.d("close player 3");
				glViews[3].StopPlay();
				Player.ClearGLESScreen(glViews, false, 3);
				return false;
			}
		});
	}

	/**
	 * Tells Player which window is selected and shows only that window's highlight background.
	 * Later actions address the window through Player.CurrentSelPlayer().
	 */
	public void OnGLPlayViewSelected(int index) {
		switch (index) {
		case 0:
			Player.SelectWindow(0);
			backgroundContainers[0].setVisibility(ImageView.VISIBLE);
			if (backgroundContainers[1].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[1].setVisibility(ImageView.GONE);
			if (backgroundContainers[2].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[2].setVisibility(ImageView.GONE);
			if (backgroundContainers[3].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[3].setVisibility(ImageView.GONE);
			break;
		case 1:
			Player.SelectWindow(1);
			backgroundContainers[1].setVisibility(ImageView.VISIBLE);
			if (backgroundContainers[0].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[0].setVisibility(ImageView.GONE);
			if (backgroundContainers[2].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[2].setVisibility(ImageView.GONE);
			if (backgroundContainers[3].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[3].setVisibility(ImageView.GONE);
			break;
		case 2:
			Player.SelectWindow(2);
			backgroundContainers[2].setVisibility(ImageView.VISIBLE);
			if (backgroundContainers[0].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[0].setVisibility(ImageView.GONE);
			if (backgroundContainers[1].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[1].setVisibility(ImageView.GONE);
			if (backgroundContainers[3].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[3].setVisibility(ImageView.GONE);
			break;
		case 3:
			Player.SelectWindow(3);
			backgroundContainers[3].setVisibility(ImageView.VISIBLE);
			if (backgroundContainers[0].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[0].setVisibility(ImageView.GONE);
			if (backgroundContainers[1].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[1].setVisibility(ImageView.GONE);
			if (backgroundContainers[2].getVisibility() == ImageView.VISIBLE)
				backgroundContainers[2].setVisibility(ImageView.GONE);
			break;
		}
	}

	/**
	 * Shows only the chosen window: it keeps the row that holds the index visible, hides the other
	 * row, and hides the other window in the same row. Indexes outside 0 to 3 change nothing.
	 */
	public void FullScreenMode(int index) {
		switch (index) {
		case 0:
			top_bottom[0].setVisibility(LinearLayout.VISIBLE);

			parentContainers[1].setVisibility(LinearLayout.GONE);
			containers[1].setVisibility(LinearLayout.GONE);
			glViews[1].setVisibility(LinearLayout.GONE);

			top_bottom[1].setVisibility(LinearLayout.GONE);

			parentContainers[2].setVisibility(LinearLayout.GONE);
			containers[2].setVisibility(LinearLayout.GONE);
			glViews[2].setVisibility(LinearLayout.GONE);

			parentContainers[3].setVisibility(LinearLayout.GONE);
			containers[3].setVisibility(LinearLayout.GONE);
			glViews[3].setVisibility(LinearLayout.GONE);
			break;
		case 1:
			top_bottom[0].setVisibility(LinearLayout.VISIBLE);

			parentContainers[0].setVisibility(LinearLayout.GONE);
			containers[0].setVisibility(LinearLayout.GONE);
			glViews[0].setVisibility(LinearLayout.GONE);

			top_bottom[1].setVisibility(LinearLayout.GONE);

			parentContainers[2].setVisibility(LinearLayout.GONE);
			containers[2].setVisibility(LinearLayout.GONE);
			glViews[2].setVisibility(LinearLayout.GONE);

			parentContainers[3].setVisibility(LinearLayout.GONE);
			containers[3].setVisibility(LinearLayout.GONE);
			glViews[3].setVisibility(LinearLayout.GONE);
			break;
		case 2:
			top_bottom[0].setVisibility(LinearLayout.GONE);

			parentContainers[0].setVisibility(LinearLayout.GONE);
			containers[0].setVisibility(LinearLayout.GONE);
			glViews[0].setVisibility(LinearLayout.GONE);

			parentContainers[1].setVisibility(LinearLayout.GONE);
			containers[1].setVisibility(LinearLayout.GONE);
			glViews[1].setVisibility(LinearLayout.GONE);

			top_bottom[1].setVisibility(LinearLayout.VISIBLE);

			parentContainers[3].setVisibility(LinearLayout.GONE);
			containers[3].setVisibility(LinearLayout.GONE);
			glViews[3].setVisibility(LinearLayout.GONE);
			break;
		case 3:
			top_bottom[0].setVisibility(LinearLayout.GONE);

			parentContainers[0].setVisibility(LinearLayout.GONE);
			containers[0].setVisibility(LinearLayout.GONE);
			glViews[0].setVisibility(LinearLayout.GONE);

			parentContainers[1].setVisibility(LinearLayout.GONE);
			containers[1].setVisibility(LinearLayout.GONE);
			glViews[1].setVisibility(LinearLayout.GONE);

			top_bottom[1].setVisibility(LinearLayout.VISIBLE);

			parentContainers[2].setVisibility(LinearLayout.GONE);
			containers[2].setVisibility(LinearLayout.GONE);
			glViews[2].setVisibility(LinearLayout.GONE);

			break;
		}
	}

	/**
	 * Restores the full 2x2 grid whatever index is passed.
	 */
	public void ExitFullScreenMode(int index) {
		top_bottom[0].setVisibility(LinearLayout.VISIBLE);

		parentContainers[0].setVisibility(LinearLayout.VISIBLE);
		containers[0].setVisibility(LinearLayout.VISIBLE);
		glViews[0].setVisibility(LinearLayout.VISIBLE);

		parentContainers[1].setVisibility(LinearLayout.VISIBLE);
		containers[1].setVisibility(LinearLayout.VISIBLE);
		glViews[1].setVisibility(LinearLayout.VISIBLE);

		top_bottom[1].setVisibility(LinearLayout.VISIBLE);

		parentContainers[2].setVisibility(LinearLayout.VISIBLE);
		containers[2].setVisibility(LinearLayout.VISIBLE);
		glViews[2].setVisibility(LinearLayout.VISIBLE);

		parentContainers[3].setVisibility(LinearLayout.VISIBLE);
		containers[3].setVisibility(LinearLayout.VISIBLE);
		glViews[3].setVisibility(LinearLayout.VISIBLE);
	}

	/**
	 * Gives every player the shared handler, so player messages arrive on the UI thread.
	 */
	public void SetGLViewPlayerMessageHandler() {
		for (int i = 0; i < 4; i++) {
			glViews[i].GetHandler(handler);
		}
	}

	// 保存jpg
	private boolean saveToSDCard(Bitmap bmp, String filename) {
		if(bmp==null){
			return false;
		}
		try {
			File file = new File(filename);
			// 以jpg格式写入文件
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Logcat.e("saveToSDCard jpg error!===>\n"+e.toString());
			e.printStackTrace();
			return false;
		}

		MediaScannerConnection.scanFile(this, new String[] { filename },
				new String[] { "image/jpeg" },
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Logcat.i("Scanned photo path=" + path + " uri=" + uri);
					}
				});

		return true;
	}

	// 截取当前画面作为预置点图片
	private Bitmap getPTZXImage() {
		// 截图image
		Bitmap curImageBitmap = glViews[Player.CurrentSelPlayer()].Screenshot();
		if (curImageBitmap == null)
			return null; // the preset is kept without a picture

		// 设置预览图大小
		float scaleWidth = Defines._PTZXWidth / Defines._capWidth;
		float scaleHeight = Defines._PTZXHeight / Defines._capHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(curImageBitmap, 0, 0,
				curImageBitmap.getWidth(), curImageBitmap.getHeight(), matrix,
				true);
	}

	// 生成jpg文件
	private void Screenshot() {
		String dirFilePath = Functions.GetSDPath();
		if (dirFilePath == null) {
			HintDialog.showToast(this,R.string.sdcard_error,null);
			return;
		}
		dirFilePath = dirFilePath + File.separator + "newSmart";

		File dirFile = new File(dirFilePath);
		// mkdir creates only the last folder, so it relies on the SD root path already existing.
		if (!dirFile.exists()) {
			Logcat.e("create file dir==>" + dirFile + " result="
					+ dirFile.mkdir());
		}

		Bitmap bitmap = glViews[Player.CurrentSelPlayer()].Screenshot();

		if (bitmap != null) {
			String saveName = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
			saveName = dirFilePath + File.separator + saveName + "("
					+ m_strName + ")" + ".jpg";
			// Colons are removed from the whole path, including any in the device name.
			saveName = saveName.replace(":", "");
			Logcat.i("screenshot path=" + saveName);
			// 保存截图并且刷新图库
			if (saveToSDCard(bitmap, saveName)) {
				HintDialog.showToast(this, R.string.screenshot_success, null);
				return;
			}
		}

		HintDialog.showToast(this, R.string.screenshot_fail, null);
	}
	
	/**
	 * Reads the alarm state on a worker thread and posts it to hdr as message 0: arg1 is 1 when
	 * the main switch is on, arg2 is the result code. A null reply is sent as switch off with
	 * result 0. The area list is reset first so that the SDK call can fill it.
	 */
	private void getAlarm(){
		Logcat.d("getAlarm");
		DeviceAlarmAndPromptSettingEX.ServerAlarmAreaList = new ArrayList<Integer>();
		new Thread(){
			@Override
			public void run() {
				LoginHandle param = LoginHelperEX.getDeviceParamEX(camera, 0);
				AlarmAndPromptInfo apInfo = DeviceAlarmAndPromptSettingEX.getAlarmAndPropmt(camera, param);
				int result = 0;
				boolean bDefence = false;
				if(apInfo!=null){
					result = apInfo.getnResult();
					bDefence = apInfo.isbMainAlarmSwitch();
				}
				
				Message msg = hdr.obtainMessage(0);
				msg.arg1 = bDefence?1:0;
				msg.arg2 = result;
				hdr.sendMessage(msg);
				
				Logcat.e("get alarm result="+result
						+" main switch="+bDefence
						+"\narea list="+DeviceAlarmAndPromptSettingEX.ServerAlarmAreaList
						+" real size="+DeviceAlarmAndPromptSettingEX.ServerAlarmAreaList.size());
			}
		}.start();
	}
	
	/**
	 * Sends an arm or disarm request on a worker thread and reports back to hdr as message 1. A
	 * second call while the dialog is showing is ignored.
	 */
	private void setAlarm(final boolean defence){
		Logcat.d("setAlarm ="+defence);
		if(dialog!=null){
			return;
		}
		
		final int text = defence?R.string.defencing:R.string.undefencing;
		dialog = new LoadDialog(this, text);
		new Thread(){
			public void run() {
				
				int nCountAreas = DeviceAlarmAndPromptSettingEX.ServerAlarmAreaList
						.size();
				// When the device reported no alarm areas, 48 areas are sent; either way every
				// area is set to 0x01.
				if (nCountAreas <= 0) {
					nCountAreas = 48;
				}
				Logcat.w("need size="+nCountAreas
						+" area list="+DeviceAlarmAndPromptSettingEX.ServerAlarmAreaList
						+" real size="+DeviceAlarmAndPromptSettingEX.ServerAlarmAreaList.size());

				ArrayList<Integer> promptAreasList = new ArrayList<Integer>();
				for (int i = 0; i < nCountAreas; i++) {
					promptAreasList.add(i, 0x01);
				}
				LoginHandle param = LoginHelperEX.getDeviceParamEX(camera, 0);
				// defence is passed in two positions; the other arguments are fixed values. The
				// area list and login handle go last.
				AlarmAndPromptInfo apInfo = DeviceAlarmAndPromptSettingEX.setAlarmAndPropmt(camera, true, defence,
						true, false, false, 1000, false, 0,
						defence,
						0, 0, 0, 0, 0, 0, 23, 59, 59, 0, 0, 0, 0, 23, 59, 59,
						0, 0, 0, 0, 23, 59, 59, promptAreasList, param);
				int result = 0;
				if(apInfo!=null){
					result = apInfo.getnResult();
				}
				
				Message msg = hdr.obtainMessage(1);
				msg.arg1 = defence?1:0;
				msg.arg2 = result;
				hdr.sendMessage(msg);
				
				Logcat.e("setAlarm done. result==>"+result);
			}
		}.start();
	}
	
	/**
	 * Runs on the UI thread. Message 0 comes from getAlarm and message 1 from setAlarm; arg1
	 * carries the switch state and arg2 the SDK result code.
	 */
	private Handler hdr = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			boolean defence = msg.arg1==1;
			int result=msg.arg2;
			Logcat.i("handle alarm message="+msg.what
					+" defence="+defence
					+" result="+result);
			
			switch (msg.what) {
			case 0:
				// The alarm control stays hidden until the first state read returns, whatever its
				// result.
				alarmLyt.setVisibility(View.VISIBLE);
				refreshAlarmUI(defence);
				break;
			case 1:
				if(dialog!=null){
					dialog.closeDialog();
					dialog = null;
				}
				// 256 is handled as success: only then is the icon updated to the new state.
				if(result == 256){
					HintDialog.showToast(context, defence?R.string.defence_suc:R.string.undefence_suc, null);
					refreshAlarmUI(defence);
				}else if(result == -257){
					HintDialog.showHint(context, 
							!defence?R.string.undefence_fail:R.string.defence_fail, 
							getString(R.string.camera_net_error));
				}else{
					HintDialog.showHint(context, 
							!defence?R.string.undefence_fail:R.string.defence_fail, 
							String.format(getString(R.string.camera_data_error), result));
				}
				break;

			default:
				break;
			}
		}
		
	};
	
	/**
	 * A selected icon means armed, and the label then offers the opposite action. The alarm click
	 * sends !isSelected(), so it always asks for the other state.
	 */
	private void refreshAlarmUI(boolean defence){
		Logcat.v("refreshAlarmUI ="+defence);
		alarmIco.setSelected(defence);
		alarmTxt.setSelected(defence);
		alarmTxt.setText(defence?R.string.undefence:R.string.defence);
	}

	/**
	 * Setup order matters: read the extras and check them, bind the views, build and attach the
	 * four players, select window 0 full-size, apply the portrait layout, restore the sound
	 * setting, mark as playing and request the alarm state. Playback itself starts in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.v("nvplay onCreate nScreenOrientation="+nScreenOrientation);
		
		// Keeps the display on for as long as the stream is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_nvplayer_playview);
		// Lets the sensor rotate the screen freely; rotations arrive in onConfigurationChanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		context = this;
		Bundle extras = getIntent().getExtras();
		boolean isAudio = false;
		if (extras != null) {
			m_strName = extras.getString("name");
			camera = extras.getParcelable("camera");
			deviceParam = extras.getParcelable("device_param");
			
			// The capability flags drive which controls respond: reverse mode, PTZ buttons and
			// gestures, presets and talk.
			m_bReversePRI = deviceParam.isbReversePRI();
			m_bPTZ = deviceParam.isbPTZ();
			m_bPTZX = deviceParam.isbPTZX();
			m_nPTZXCount = deviceParam.getnPTZXCount();
			m_nDeviceID = deviceParam.getnDeviceID();
			m_bSpeak = deviceParam.isbSpeak();
			isAudio = deviceParam.isbAudio();
		}

		Logcat.v("m_strName="+m_strName
				+" camera="+camera
				+" deviceParam="+deviceParam
				+" m_nDeviceID="+m_nDeviceID
				+"\n====>m_bReversePRI: " + m_bReversePRI+ " m_bPTZ: " + m_bPTZ 
				+ " m_bPTZX: " + m_bPTZX+ " m_nPTZXCount: " + m_nPTZXCount  
				+ " m_bSpeak: " + m_bSpeak+" isAudio="+isAudio);

		// Without both objects the screen cannot log in or play, so it closes before any view
		// setup that would read them.
		if(camera==null || deviceParam==null){
			finish();
			return;
		}
		
		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(m_strName);

		View backBtn = findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);
		
		View addBtn = findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);
		addBtn.setVisibility(View.VISIBLE);
		
		initMenuFragment();
		
		alarmLyt = findViewById(R.id.lyt_alarm);
		alarmLyt.setOnClickListener(this);
		
		alarmIco = (ImageView) findViewById(R.id.img_alarm);
		alarmTxt = (TextView) findViewById(R.id.txt_alarm);

		// 获取分辨率
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = getResources().getDisplayMetrics().density;
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		LocalDefines.loadResource(this.getResources());

		// For example, a 1080 pixel wide screen gives 360 pixels per PTZ step in onFling.
		FLING_MAX_DISTANCE = mScreenWidth / 3;

		rlvideoSetting = (LinearLayout) findViewById(R.id.rlvideoSetting);
		// An alpha of 95 out of 255 makes the bar background partly transparent over the video.
		rlvideoSetting.getBackground().setAlpha(95);

		btn_lastDevice = (Button) findViewById(R.id.btn_lastDevice);
		btn_lastDevice.setOnClickListener(this);

		txt_ImageGQL = (TextView) findViewById(R.id.txt_definition);
		txt_ImageGQL.setOnClickListener(this);

		btn_nextDevice = (Button) findViewById(R.id.btn_nextDevice);
		btn_nextDevice.setOnClickListener(this);
		button_Cloud_Terrace = (Button) findViewById(R.id.button_Cloud_Terrace);
		layout_Cloud_Terrace = (LinearLayout) findViewById(R.id.layout_Cloud_Terrace);
		layout_Cloud_Terrace.setOnClickListener(this);

		layout_ScreenShot = (LinearLayout) findViewById(R.id.layout_ScreenShot);
		layout_ScreenShot.setOnClickListener(this);

		layoutRecord = (LinearLayout) findViewById(R.id.layoutRecord);

		mBtnScreenShot = (Button) findViewById(R.id.buttonScreenShot);
		mBtnReverse = (Button) findViewById(R.id.buttonReverse);
		mBtnMic = (Button) findViewById(R.id.buttonMic);
		mBtnMic.setOnTouchListener(this);
		mBtnImageQl = (Button) this.findViewById(R.id.buttonImageGQL);
		mBtnImageQl.setOnClickListener(this);
		btnPresetConfig = (Button) findViewById(R.id.btnPresetConfig);
		layoutPresetConfig = (LinearLayout) findViewById(R.id.layoutPresetConfig);
		layoutPresetConfig.setOnClickListener(this);
		layoutReverse = (LinearLayout) findViewById(R.id.layoutReverse);
		layoutReverse.setOnClickListener(this);
		layoutMicBtn = (LinearLayout) findViewById(R.id.layoutMicBtn);

		llPlayTalkback = (LinearLayout) findViewById(R.id.llPlayTalkback);

		// Loads this device's stored preset images so the adapter can show them when the preset
		// list opens.
		LocalDefines.loadPTZXPoints(deviceParam.getnDeviceID());

		// The context argument is not kept by the listener.
		PTZGestureListener ptzGestureListener = new PTZGestureListener(this);
		mGestureDetector = new GestureDetector(this, ptzGestureListener); // 手势识别

		ScaleGestureListener scaleGestureListener = new ScaleGestureListener();
		mScaleGestureDetector = new ScaleGestureDetector(this,
				scaleGestureListener);

		layoutTopBar = findViewById(R.id.linearLayoutTopBar); // 获取工具栏
		layoutCenter = (LinearLayout) findViewById(R.id.playContainer); // 获取播放窗口

		layoutBottomBar = (LinearLayout) findViewById(R.id.linearLayoutBottomBar);

		llLandscape = (RelativeLayout) findViewById(R.id.llLandscape);
		llLandscape.getBackground().setAlpha(95);

		RlVertical = (LinearLayout) findViewById(R.id.RlVertical);
		if (null != RlVertical) {
			 int y = LocalDefines.getStatusBarHeight(this);
			 // The control area gets 40% of the height left after the status bar, the same figure
			 // ShowPortrailView uses.
			 int vertY = (int) ((mScreenHeight - y) *0.4);
			LinearLayout.LayoutParams vertParams = new LinearLayout.LayoutParams(mScreenWidth, vertY);
			RlVertical.setLayoutParams(vertParams);
		}
		
		llLandscapeDefinition = (LinearLayout) findViewById(R.id.llLandscapeDefinition);
		llLandscapeDefinition.getBackground().setAlpha(95);

		ivPresetLandscape = (ImageView) findViewById(R.id.ivPresetLandscape);
		ivPresetLandscape.setOnClickListener(this);

		InitGLContainers();

		InitGLViewProgressbar(); // 设置加载进度

		InitGLViewPlayer(); // 初始化播放器

		ConnectGLViewToPlayer(); // 添加播放视图

		SetGLViewPlayerMessageHandler(); // 设置播放事件

		// Clears the GL surfaces before anything plays so that no old frame is shown.
		Player.ClearGLESScreen(glViews, true, 0);

		InitGLViewCloseButton(); // 视图关闭事件

		InitGLViewTouchEventEX();
		
		// Window 0 is selected and then shown alone, so every later action by the selected index
		// goes to window 0 unless the user changes it.
		Player.SelectWindow(0); // 当前播放窗口索引

		FullScreenMode(0); // 设置全屏播放

		ShowPortrailView(); // 竖屏正常视图

		mBtnSound = (Button) findViewById(R.id.btn_Listen);
		mBtnSound.setOnClickListener(this);

		tBtnMic = (TextView) findViewById(R.id.buttonMicTxt);

		mBtnScreenShot2 = (Button) findViewById(R.id.buttonScreenShot2);
		mBtnScreenShot2.setOnClickListener(this);

		mBtnMic2 = (Button) findViewById(R.id.buttonMic2);
		mBtnMic2.setOnTouchListener(this);

		mBtnReverse2 = (Button) findViewById(R.id.buttonReverse2);
		mBtnReverse2.setOnClickListener(this);

		mBtnSound2 = (Button) findViewById(R.id.buttonSound2);
		mBtnSound2.setOnClickListener(this);

		tBtnImageQl = (TextView) findViewById(R.id.buttonImageGQLTxt);

		btnHD = (Button) findViewById(R.id.btnHD);
		btnSmooth = (Button) findViewById(R.id.btnSmooth);

		btnHD.setOnClickListener(this);
		btnSmooth.setOnClickListener(this);

		mBtnImageQl.setVisibility(View.VISIBLE);
		// mStreamType is still 0 at this point, so the smooth button starts highlighted.
		if (mStreamType == 0) {
			btnSmooth.setTextColor(this.getResources().getColor(
					R.color.font_color_blue));
			btnHD.setTextColor(Color.WHITE);
		} else {
			btnSmooth.setTextColor(Color.WHITE);
			btnHD.setTextColor(this.getResources().getColor(
					R.color.font_color_blue));
		}

		// The stored setting must be read before onSoundChange, which both applies it to the
		// player and writes it back.
		readSystemParam(); // 声音
		onSoundChange();

		// onResume checks this flag to decide between startPlay and stopPlay.
		mIsPlaying = true;
		
		getAlarm();
	}

	/**
	 * Opens the preset list as a popup along the bottom left. Landscape (height less than width)
	 * uses a panel 4/5 of the screen height wide and full height; portrait uses full width and 40%
	 * of the usable height. The title row is shown only in portrait.
	 */
	private void presetPopuwindow(boolean isPortraid) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.ptzx_pannel_popupwindow, null);

		lvPreset = (ListView) view.findViewById(R.id.lvPreset);
		Button btnPresetCancel = (Button) view
				.findViewById(R.id.btnPresetCancel);
		progressBarPresetConfig = (ProgressBar) view
				.findViewById(R.id.progressBarPresetConfig);

		LinearLayout llTopTitle = (LinearLayout) view
				.findViewById(R.id.llTopTitle);

		presetList();

		if (isPortraid) {
			btnPresetCancel.setVisibility(Button.GONE);
			llTopTitle.setVisibility(Button.VISIBLE);
		} else {
			btnPresetCancel.setVisibility(Button.GONE);
			llTopTitle.setVisibility(Button.GONE);
		}

		btnPresetCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindowMore != null) {
					popupWindowMore.dismiss();
				}
			}
		});

		float density = getResources().getDisplayMetrics().density;
		float popupWidth = 0.0f;
		popupWidth = (int) (60 * density + 0.5f) * 6 + (int) (40 * density
				+ 0.5f);

		if (popupWidth > 225) {
			popupWidth = 225;
		}

		if (mScreenHeight < mScreenWidth) {
			int width = mScreenHeight * 4 / 5;
			popupWindowMore = new PopupWindow(view, width, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			int y = LocalDefines.getStatusBarHeight(this);
			int vertY = (int) ((mScreenHeight - y) * 0.4);
			popupWindowMore = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					vertY);
		}

		// Focusable with outside touches allowed, plus a background drawable, so that a tap
		// outside closes the popup.
		popupWindowMore.setFocusable(true);
		popupWindowMore.setOutsideTouchable(true);
		popupWindowMore.setBackgroundDrawable(new BitmapDrawable());
		popupWindowMore.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, 0,
				0);
	}

	/**
	 * Builds the list with one placeholder icon for each preset the device reports. The row images
	 * are taken from the stored presets in getView instead. With a count of zero no adapter is set
	 * and the list stays empty.
	 */
	private void presetList() {
		if (m_nPTZXCount > 0) {
			ArrayList<Bitmap> infos = new ArrayList<Bitmap>();
			for (int i = 0; i < m_nPTZXCount; i++) {
				Bitmap bitmap = Functions.readBitMap(this,
						R.drawable.app_icon);
				infos.add(bitmap);
			}
			ptzxAdapter = new PTZXPiontAdapter(this, infos, new String[] {
					"ItemPresetImage", "ItemPresetSetImage", "ItemPresetText",
					"ItemIDText" }, new int[] { R.id.ivPresetImage,
					R.id.btnPTZXSet, R.id.tvPresetText, R.id.tvPTZXID });

			if (lvPreset != null) {
				lvPreset.setCacheColorHint(Color.TRANSPARENT);
				lvPreset.setAdapter(ptzxAdapter);
				lvPreset.setOnItemClickListener(this);
			}
		}
	}

	/**
	 * Ends the PTZ loop, resets zoom on the selected window, stops its stream, hides all four
	 * spinners and clears the GL surface. isForClearScreen does not change what happens.
	 */
	private void stopPlay(boolean isForClearScreen) {
		ptzTimerThreadID++;
		mIsPlaying = false;

		glViews[Player.CurrentSelPlayer()].scale(1.0f, 1.0f);
		glViews[Player.CurrentSelPlayer()].StopPlay();

		// stop progressbar animation
		Player.ShowProgressBar(0, false);
		Player.ShowProgressBar(1, false);
		Player.ShowProgressBar(2, false);
		Player.ShowProgressBar(3, false);

		Player.ClearGLESScreen(glViews, true, 0);
	}

	/**
	 * Plays the device on the selected window: marks it as playing, clears it, enables rendering,
	 * starts the stream with the current stream type and sound setting, then applies mirroring and
	 * audio. A new PTZ loop starts only when the device supports PTZ.
	 */
	private void startPlay() {
		Logcat.v("startPlay==>sel="+Player.CurrentSelPlayer());
		glViews[Player.CurrentSelPlayer()].setnServerID(deviceParam.getnDeviceID());
		
		// The index is used before this check; the check only guards the start sequence.
		if (Player.CurrentSelPlayer() < 4) {
			Player.setPlaying(Player.CurrentSelPlayer(), true);
			Player.ClearGLESScreen(glViews, false, Player.CurrentSelPlayer());
			glViews[Player.CurrentSelPlayer()].EnableRender();
			int result = glViews[Player.CurrentSelPlayer()].StartPlay(0, 0, mStreamType, mPlaySound, deviceParam);
			
			Logcat.e("startPlay==>result="+result);
			glViews[Player.CurrentSelPlayer()].setReverse(mIsReverse);
			glViews[Player.CurrentSelPlayer()].playAudio();
		}

		// Raising the counter ends any PTZ loop from an earlier start before a new one begins.
		ptzTimerThreadID++;
		if (m_bPTZ)
			new PTZTimerThread(ptzTimerThreadID).start();

		mIsPlaying = true;
		Logcat.v("startPlay done");
	}

	/**
	 * Does nothing when the type is unchanged. Otherwise it recolours the two buttons and, if
	 * playing, stops, waits 200 ms on the calling thread and restarts with the new type.
	 */
	private void onStreamTypeChange(int iSType) {
		if (mStreamType == iSType)
			return;

		mStreamType = iSType;

		if (mStreamType == 0) {
			btnSmooth.setTextColor(Color.BLUE);
			btnHD.setTextColor(Color.WHITE);
		} else if (mStreamType == 1) {
			btnSmooth.setTextColor(Color.WHITE);
			btnHD.setTextColor(Color.BLUE);
		}
		if (mIsPlaying == true) {
			stopPlay(false);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startPlay();
		}
	}

	/*
	 * mPlaySound true打开声音，false关闭声音
	 */
	private void onSoundChange() {
		if (mPlaySound) {
			mBtnSound.setBackgroundDrawable(this.getResources().getDrawable(
					R.drawable.play_back_sound_btn_new));
			mBtnSound2
					.setBackgroundDrawable(this
							.getResources()
							.getDrawable(
									R.drawable.play_back_sound_btn_horziontal));
		} else {
			mBtnSound
					.setBackgroundDrawable(this
							.getResources()
							.getDrawable(R.drawable.play_back_sound_btn_new2));
			mBtnSound2
					.setBackgroundDrawable(this
							.getResources()
							.getDrawable(
									R.drawable.play_back_sound_btn_horziontal2));
		}

		int sel = Player.CurrentSelPlayer();
		if (sel >= 0 && sel < 4)
			glViews[Player.CurrentSelPlayer()].SetAudioParam(mPlaySound);
		writeSystemParam();
	}

	/**
	 * Any click resets the toolbar countdown to five seconds. The separate if blocks each match
	 * one view, and the id switch at the end handles the title-bar and alarm views.
	 */
	public void onClick(View v) {
		nToolsViewShowTickCount = 5;
		if (v == layoutPresetConfig) {
			if (popupWindowMore != null && popupWindowMore.isShowing()) {
				return;
			}
			if (m_bPTZX)
				presetPopuwindow(true);
			else
				HintDialog.showToast(this, R.string.str_preset_position, null);
		}

		if (v == ivPresetLandscape) {
			if (m_bPTZX)
				presetPopuwindow(false);
			else
				HintDialog.showToast(this, R.string.str_preset_position,null);
		}

		// Screenshots need playback running. On Android 6.0 and newer, storage permission is
		// checked first; if it is missing, the request result in onRequestPermissionsResult takes
		// the screenshot once permission is granted.
		if (v == layout_ScreenShot) {
			if (mIsPlaying) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // 6.0以上动态权限授权,写sd卡
					int permission = ContextCompat
							.checkSelfPermission(
									this,
									"android.permission.WRITE_EXTERNAL_STORAGE");
					Logcat.w("WRITE_EXTERNAL_STORAGE permission="+permission);
					if (permission != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat
								.requestPermissions(
										this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										PERMISSION_REQUEST_STORAGE_SCREENSHOT);
					} else {
						Screenshot();
					}
				} else {
					Screenshot();
				}
			}
		}

		if (v == mBtnScreenShot2) {
			if (mIsPlaying) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // 6.0以上动态权限授权,写sd卡
					int permission = ContextCompat
							.checkSelfPermission(
									this,
									"android.permission.WRITE_EXTERNAL_STORAGE");
					Logcat.w("WRITE_EXTERNAL_STORAGE permission="+permission);
					if (permission != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat
								.requestPermissions(
										this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										PERMISSION_REQUEST_STORAGE_SCREENSHOT);
					} else {
						Screenshot();
					}
				} else {
					Screenshot();
				}
			}
		}

		// Devices with their own reverse support get an orientation command sent to the camera.
		// Others are mirrored locally by flipping mIsReverse, which startPlay applies again after
		// each restart.
		if (v == layoutReverse) {
			if (m_bReversePRI) {
				glViews[Player.CurrentSelPlayer()]
						.SetCamImageOrientation(1000);
			} else {
				mIsReverse = !mIsReverse;
				glViews[Player.CurrentSelPlayer()].setReverse(mIsReverse);
			}
		}

		if (v == mBtnReverse2) {
			if (m_bReversePRI) {
				glViews[Player.CurrentSelPlayer()]
						.SetCamImageOrientation(1000);
			} else {
				mIsReverse = !mIsReverse;
				glViews[Player.CurrentSelPlayer()].setReverse(mIsReverse);
			}
		}

		// Recording follows the same permission path as screenshots but with its own request code,
		// so the result resumes SaveRecordFile.
		if (v == mBtnImageQl) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // 6.0以上动态权限授权
				int permission = ContextCompat
						.checkSelfPermission(
								this,
								"android.permission.WRITE_EXTERNAL_STORAGE");
				Logcat.w("WRITE_EXTERNAL_STORAGE permission="+permission);
				if (permission != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat
							.requestPermissions(
									this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									PERMISSION_REQUEST_STORAGE_RECORD);
				} else {
					SaveRecordFile();
				}
			} else {
				SaveRecordFile();
			}
		}

		// This label flips between the two stream types on each tap; btnHD and btnSmooth below set
		// a type directly and keep m_isHD and the label in step.
		if (v == txt_ImageGQL) {
			if (m_isHD) {
				txt_ImageGQL.setText(getResources().getString(R.string.btnHD));
				onStreamTypeChange(1);
				txt_ImageGQL.setTextColor(getResources().getColor(
						R.color.font_color_blue));
				m_isHD = false;
			} else {
				txt_ImageGQL.setText(getResources().getString(
						R.string.standardDefinition));
				onStreamTypeChange(0);

				m_isHD = true;

				txt_ImageGQL.setTextColor(getResources().getColor(
						R.color.white));
			}
		} else if (v == btnHD) {
			m_isHD = false;
			onStreamTypeChange(1);
			txt_ImageGQL.setTextColor(this.getResources().getColor(
					R.color.font_color_blue));
			txt_ImageGQL.setText(getResources().getString(R.string.btnHD));
		} else if (v == btnSmooth) {
			m_isHD = true;
			onStreamTypeChange(0);
			txt_ImageGQL.setTextColor(getResources().getColor(R.color.white));
			txt_ImageGQL.setText(getResources().getString(
					R.string.standardDefinition));
		} else if (v == mBtnSound) {
			// The button is disabled only while the sound setting is applied and saved on the UI
			// thread.
			v.setEnabled(false);
			if (mPlaySound) {
				mPlaySound = false;
			} else {
				mPlaySound = true;
			}
			onSoundChange();
			v.setEnabled(true);
		} else if (v == mBtnSound2) {
			v.setEnabled(false);
			if (mPlaySound) {
				mPlaySound = false;
			} else {
				mPlaySound = true;
			}
			onSoundChange();
			v.setEnabled(true);
		}

		// Opens the PTZ popup unless another popup is already open, and flips m_controlPanel each
		// time it opens.
		if (v == layout_Cloud_Terrace) {
			if (popupWindowMore != null && popupWindowMore.isShowing()) {
				return;
			}
			ptzContorlPopuwindow();
			m_controlPanel = !m_controlPanel;
		}
		
		switch (v.getId()) {
		case R.id.backBtn:
			exitCurrentActivity();
			break;
			
		// The tag lookup keeps a second tap from adding the menu fragment again while it is
		// already shown.
		case R.id.addBtn:
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(ContextMenuDialogFragment.TAG);
			if (fragment == null)
				mMenuDialogFragment.show(fm, ContextMenuDialogFragment.TAG);
			break;
			
		// Only an admin account may change the alarm. The request asks for the opposite of the
		// state the icon shows.
		case R.id.lyt_alarm:{
			GateContainer gate = GateContainer.getInstance(context);
			if(gate.getIsAdmin()){
				setAlarm(!alarmIco.isSelected());
			}else{
				HintDialog.showHint(context, R.string.not_admin, null);
			}
			break;}

		default:
			break;
		}
	}

	/**
	 * Static, so its value is shared by every instance of this activity and lasts after the screen
	 * closes.
	 */
	private static boolean m_controlPanel = false;

	/**
	 * Returns the PTZ capability flag. When the device lacks PTZ it also shows a toast and
	 * disables the four direction buttons, which therefore must already exist.
	 */
	public boolean hasPTZXPRI() {
		if (!m_bPTZ) {
			HintDialog.showToast(this, R.string.deviceTurn,null);
			btnPTZDown.setEnabled(false);
			btnPTZLeft.setEnabled(false);
			btnPTZRight.setEnabled(false);
			btnPTZUP.setEnabled(false);
		}
		return m_bPTZ;
	}

	/**
	 * Video-area touches go to the scale detector first; the gesture detector (fling and tap) is
	 * fed only when more than 500 ms have passed since the last scale step. For example, a tap 300
	 * ms after a pinch is ignored. Returning true consumes the touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v == layoutCenter) {
			mScaleGestureDetector.onTouchEvent(event);
			if ((System.currentTimeMillis() - lScaleTime) > 500) {// 缩放结束500毫秒后再点击播放器工具不响应
				mGestureDetector.onTouchEvent(event);
			}
			return true;
		}

		// Press-to-talk: press starts talk, release or cancel stops it, and touches are ignored
		// while not playing.
		if (v == mBtnMic) {
			if (mIsPlaying == false) {
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (m_bSpeak) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // 6.0以上动态权限授权
						int permission = ContextCompat
								.checkSelfPermission(
										this,
										"android.permission.RECORD_AUDIO");
						Logcat.w("RECORD_AUDIO permission="+permission);
						// Without the microphone permission, the press only triggers the request;
						// the user must press again after granting it.
						if (permission != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat
									.requestPermissions(
											this,
											new String[] { "android.permission.RECORD_AUDIO" },
											PERMISSION_REQUEST_MICROPHONE);
						} else {
							mBtnMic.setBackgroundResource(R.drawable.btn_talk_click);
							tBtnMic.setTextColor(this.getResources().getColor(
									R.color.font_color_blue));
							llPlayTalkback.setVisibility(LinearLayout.VISIBLE);
							mIsSpeaking = true;
							// A 200 ms pause on the UI thread comes before StartSpeak, and the
							// same pause comes before StopSpeak on release.
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							glViews[Player.CurrentSelPlayer()].StartSpeak();
						}
					} else {
						mBtnMic.setBackgroundResource(R.drawable.btn_talk_click);
						tBtnMic.setTextColor(this.getResources().getColor(
								R.color.font_color_blue));
						llPlayTalkback.setVisibility(LinearLayout.VISIBLE);
						mIsSpeaking = true;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						glViews[Player.CurrentSelPlayer()].StartSpeak();
					}
				} else {
					HintDialog.showToast(this,
							R.string.str_do_not_support_mic,null);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (m_bSpeak) {
					mBtnMic.setBackgroundResource(R.drawable.btn_talk);
					tBtnMic.setTextColor(this.getResources().getColor(
							R.color.font_color_black2));
					llPlayTalkback.setVisibility(LinearLayout.GONE);
					mIsSpeaking = false;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					glViews[Player.CurrentSelPlayer()].StopSpeak();
				}
				break;
			// Moving the finger keeps the talking state and visuals on without calling StartSpeak
			// again.
			case MotionEvent.ACTION_MOVE:
				if (m_bSpeak) {
					mIsSpeaking = true;
					mBtnMic.setBackgroundResource(R.drawable.btn_talk_click);
					tBtnMic.setTextColor(this.getResources().getColor(
							R.color.font_color_blue));
					llPlayTalkback.setVisibility(LinearLayout.VISIBLE);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (m_bSpeak) {
					mBtnMic.setBackgroundResource(R.drawable.btn_talk);
					tBtnMic.setTextColor(this.getResources().getColor(
							R.color.font_color_black2));
					llPlayTalkback.setVisibility(LinearLayout.GONE);
					mIsSpeaking = false;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					glViews[Player.CurrentSelPlayer()].StopSpeak();
				}
				break;
			}
			return true;
		}

		// The landscape mic button behaves the same on press, but its release, move and cancel
		// branches run without checking m_bSpeak.
		if (v == mBtnMic2) {
			if (mIsPlaying == false) {
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (m_bSpeak) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // 6.0以上动态权限授权
						int permission = ContextCompat
								.checkSelfPermission(
										this,
										"android.permission.RECORD_AUDIO");
						Logcat.w("RECORD_AUDIO permission="+permission);
						if (permission != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat
									.requestPermissions(
											this,
											new String[] { "android.permission.RECORD_AUDIO" },
											PERMISSION_REQUEST_MICROPHONE);
						} else {
							mBtnMic2.setBackgroundResource(R.drawable.cross_screen_btn_talk_click);
							llPlayTalkback.setVisibility(LinearLayout.VISIBLE);
							mIsSpeaking = true;
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							glViews[Player.CurrentSelPlayer()].StartSpeak();
						}
					} else {
						mBtnMic2.setBackgroundResource(R.drawable.cross_screen_btn_talk_click);
						llPlayTalkback.setVisibility(LinearLayout.VISIBLE);
						mIsSpeaking = true;
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						glViews[Player.CurrentSelPlayer()].StartSpeak();
					}
				} else {
					HintDialog.showToast(this,
							R.string.str_do_not_support_mic,null);
				}
				break;
			case MotionEvent.ACTION_UP:
				mBtnMic2.setBackgroundResource(R.drawable.cross_screen_btn_talk);
				llPlayTalkback.setVisibility(LinearLayout.GONE);
				mIsSpeaking = false;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				glViews[Player.CurrentSelPlayer()].StopSpeak();
				break;
			case MotionEvent.ACTION_MOVE:
				mIsSpeaking = true;
				mBtnMic2.setBackgroundResource(R.drawable.cross_screen_btn_talk_click);
				llPlayTalkback.setVisibility(LinearLayout.VISIBLE);
				break;
			case MotionEvent.ACTION_CANCEL:
				mBtnMic2.setBackgroundResource(R.drawable.cross_screen_btn_talk);
				llPlayTalkback.setVisibility(LinearLayout.GONE);
				mIsSpeaking = false;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				glViews[Player.CurrentSelPlayer()].StopSpeak();
				break;
			}
			return true;
		}

		// Each PTZ button only sets or clears its press flag; PTZTimerThread sends the actual move
		// commands while the flag stays set. Without PTZ support the touch is consumed and the
		// buttons are disabled.
		if (v == btnPTZLeft) {
			if (!hasPTZXPRI()) {
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (m_bPTZ) {
					btnPTZLeft
							.setBackgroundDrawable(new BitmapDrawable(
									Functions
											.readBitMap(
													this,
													R.drawable.control_btn_left_click)));
				}
				bIsLeftPressed = true;
				break;
			case MotionEvent.ACTION_UP:
				btnPTZLeft.setBackgroundDrawable(new BitmapDrawable(Functions
						.readBitMap(this, R.drawable.control_btn_left)));
				bIsLeftPressed = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				btnPTZLeft.setBackgroundDrawable(new BitmapDrawable(Functions
						.readBitMap(this, R.drawable.control_btn_left)));
				bIsLeftPressed = false;
				break;
			}
		} else if (v == btnPTZRight) {
			if (!hasPTZXPRI()) {
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (m_bPTZ) {
					btnPTZRight
							.setBackgroundDrawable(new BitmapDrawable(
									Functions
											.readBitMap(
													this,
													R.drawable.control_btn_right_click)));
				}
				bIsRightPressed = true;
				break;
			case MotionEvent.ACTION_UP:
				btnPTZRight.setBackgroundDrawable(new BitmapDrawable(Functions
						.readBitMap(this, R.drawable.control_btn_right)));
				bIsRightPressed = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				btnPTZRight.setBackgroundDrawable(new BitmapDrawable(Functions
						.readBitMap(this, R.drawable.control_btn_right)));
				bIsRightPressed = false;
				break;
			}
		} else if (v == btnPTZUP) {
			if (!hasPTZXPRI()) {
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (m_bPTZ) {
					btnPTZUP.setBackgroundDrawable(new BitmapDrawable(Functions
							.readBitMap(this, R.drawable.control_btn_up_click)));
				}
				bIsUpPressed = true;
				break;
			case MotionEvent.ACTION_UP:
				btnPTZUP.setBackgroundDrawable(new BitmapDrawable(Functions
						.readBitMap(this, R.drawable.control_btn_up)));
				bIsUpPressed = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				btnPTZUP.setBackgroundDrawable(new BitmapDrawable(Functions
						.readBitMap(this, R.drawable.control_btn_up)));
				bIsUpPressed = false;
				break;
			}
		} else if (v == btnPTZDown) {
			if (!hasPTZXPRI()) {
				return true;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (m_bPTZ) {
					btnPTZDown
							.setBackgroundDrawable(new BitmapDrawable(
									Functions
											.readBitMap(
													this,
													R.drawable.control_btn_down_click)));
				}
				bIsDownPressed = true;
				break;
			case MotionEvent.ACTION_UP:
				btnPTZDown.setBackgroundDrawable(new BitmapDrawable(Functions
						.readBitMap(this, R.drawable.control_btn_down)));
				bIsDownPressed = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				btnPTZDown.setBackgroundDrawable(new BitmapDrawable(Functions
						.readBitMap(this, R.drawable.control_btn_down)));
				bIsDownPressed = false;
				break;
			}
		}
		// PTZ buttons and other views return false, so their own default touch handling still
		// runs.
		return false;
	}

	/**
	 * Seconds left before the toolbars auto-hide. TimerThread counts it down, user actions set it
	 * back to 5, and hideToolsViews sets it to 0.
	 */
	private int nToolsViewShowTickCount = 8;

	/**
	 * Any open popup is closed and the countdown restarts. Portrait shows the top bar and control
	 * area; landscape shows the overlay bars and, only for preset-capable devices, the preset
	 * icon.
	 */
	private void showToolsViews() {
		if (popupWindowMore != null) {
			popupWindowMore.dismiss();
		}
		nToolsViewShowTickCount = 5;
		layoutBottomBar.setVisibility(LinearLayout.VISIBLE);
		if (bAnyway) {
			layoutTopBar.setVisibility(LinearLayout.VISIBLE);
			RlVertical.setVisibility(LinearLayout.VISIBLE);

			ivPresetLandscape.setVisibility(View.GONE);

			llLandscape.setVisibility(View.GONE);
			llLandscapeDefinition.setVisibility(View.GONE);
		} else {
			layoutTopBar.setVisibility(LinearLayout.GONE);
			RlVertical.setVisibility(LinearLayout.GONE);

			llLandscape.setVisibility(View.VISIBLE);
			llLandscapeDefinition.setVisibility(View.VISIBLE);

			if (m_bPTZX) {
				ivPresetLandscape.setVisibility(View.VISIBLE);
			} else {
				ivPresetLandscape.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Hides every toolbar and overlay in either orientation and zeroes the countdown.
	 */
	private void hideToolsViews() {
		nToolsViewShowTickCount = 0;
		layoutBottomBar.setVisibility(LinearLayout.GONE);
		layoutTopBar.setVisibility(LinearLayout.GONE);
		llLandscape.setVisibility(View.GONE);

		llLandscapeDefinition.setVisibility(View.GONE);
		ivPresetLandscape.setVisibility(View.GONE);
	}

	/**
	 * A countdown loop that ticks once per second while its id matches timerThreadID. Starting
	 * from 8, the count reaches 0 on the eighth pass, about 7 seconds after start, and from then
	 * on it posts arg1 = 3 every second. Raising the counter elsewhere ends the loop within a
	 * second.
	 */
	class TimerThread extends Thread {
		int mThreadID = 0;

		public TimerThread(int threadID) {
			mThreadID = threadID;
		}

		public void run() {
			while (true && mThreadID == timerThreadID) {
				nToolsViewShowTickCount--;
				if (nToolsViewShowTickCount <= 0) {
					if (mThreadID == timerThreadID) {
						Message message = new Message();
						message.arg1 = 3;
						handler.sendMessage(message);// 隐藏工具栏
						// Keeping the count at 0 means the hide message is sent again each second
						// until a user action raises the count.
						nToolsViewShowTickCount = 0;
					} else {
						break;
					}
				}

				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private int timerThreadID = 0;

	/**
	 * Turns a fling on the video area into one PTZ command: direction from the dominant axis and a
	 * step count from the distance, capped at 5.
	 */
	class PTZGestureListener extends GestureDetector.SimpleOnGestureListener {
		public static final int MOVE_TO_LEFT = 0x00;
		public static final int MOVE_TO_RIGHT = 0x01;
		public static final int MOVE_TO_UP = 0x02;
		public static final int MOVE_TO_DOWN = 0x03;

		private int nStep = 0;

		boolean bTouchLeft = false;
		boolean bTouchRight = false;
		boolean bTouchUp = false;
		boolean bTouchDown = false;

		double nVelocityX = 0;
		double nMoveDistanceX = 0;

		double nVelocityY = 0;
		double nMoveDistanceY = 0;

		float x1 = 0, x2 = 0, y1 = 0, y2 = 0;

		PTZGestureListener(Context context) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Flings are ignored while a PTZ button is held, so gesture commands do not mix with
			// the repeating button commands.
			if (bIsLeftPressed == true || bIsRightPressed == true
					|| bIsUpPressed == true || bIsDownPressed == true)
				return true;

			bTouchLeft = bTouchRight = bTouchUp = bTouchDown = false;

			nVelocityX = Math.abs(velocityX);
			nMoveDistanceX = Math.abs(e1.getX() - e2.getX());
			nVelocityY = Math.abs(velocityY);
			nMoveDistanceY = Math.abs(e1.getY() - e2.getY());
			// Only the faster axis is kept; the other velocity is set to zero.
			if (nVelocityY >= nVelocityX)
				nVelocityX = 0;
			else
				nVelocityY = 0;

			// One step for more than FLING_MIN_DISTANCE, and one per FLING_MAX_DISTANCE above
			// that. With a max of 360, a 900 pixel swipe gives 900 / 360 = 2.5, which becomes 2
			// steps; a 50 pixel swipe gives 1.
			if (nVelocityY < nVelocityX) {
				nStep = 0;
				if (nMoveDistanceX > FLING_MIN_DISTANCE) {
					nStep = 1;
					if (nMoveDistanceX > FLING_MAX_DISTANCE) {
						nStep = (int) (nMoveDistanceX / FLING_MAX_DISTANCE);
					}
				}
				if ((nVelocityX > FLING_MIN_VELOCITY)
						&& (nMoveDistanceX > FLING_MIN_DISTANCE)) {
					// A finger moving from right to left sets the left flag; the sign of the
					// coordinate difference alone chooses the direction.
					if (e1.getX() > e2.getX()) {
						bTouchLeft = true;
					} else {
						bTouchRight = true;
					}
				}
			} else if (nVelocityY > nVelocityX) {
				nStep = 0;
				if (nMoveDistanceY > FLING_MIN_DISTANCE) {
					nStep = 1;
					if (nMoveDistanceY > FLING_MAX_DISTANCE) {
						nStep = (int) (nMoveDistanceY / FLING_MAX_DISTANCE);
					}
				}
				if ((nVelocityY > FLING_MIN_VELOCITY)
						&& (nMoveDistanceY > FLING_MIN_DISTANCE)) {
					if (e1.getY() > e2.getY()) {
						bTouchUp = true;
					} else {
						bTouchDown = true;
					}
				}
			} else {
				if (nMoveDistanceY >= nMoveDistanceX) {
					if ((nVelocityY > FLING_MIN_VELOCITY)
							&& (nMoveDistanceY > FLING_MIN_DISTANCE)) {
						if (e1.getY() > e2.getY()) {
							bTouchUp = true;
						} else {
							bTouchDown = true;
						}
					}
				} else {
					if ((nVelocityX > FLING_MIN_VELOCITY)
							&& (nMoveDistanceX > FLING_MIN_DISTANCE)) {
						if (e1.getX() > e2.getX()) {
							bTouchLeft = true;
						} else {
							bTouchRight = true;
						}
					}
				}
			}

			// A 5000 pixel swipe would give 13 steps at a max of 360, but is limited to 5.
			if (nStep > 5) {
				nStep = 5;
			}

			// Sent on every fling that gets past the press check, even when no direction flag was
			// set.
			glViews[Player.CurrentSelPlayer()].SendPTZAction(bTouchLeft,
					bTouchRight, bTouchUp, bTouchDown, nStep);

			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		/**
		 * A single tap shows the toolbars when they are hidden. When they are visible, it hides
		 * them only in landscape; portrait taps keep them shown.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Logcat.i("onSingleTapConfirmed");

			if (layoutBottomBar.getVisibility() == LinearLayout.VISIBLE) {
				if (nScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					hideToolsViews();
				}
			} else {
				showToolsViews();
			}
			return false;
		}
	}

	/**
	 * Spreading the fingers lowers fScaleSize by 0.008 per event down to 0.2, and pinching raises
	 * it by 0.05 per event up to 1.0. From 1.0, ten spread events give 0.92. When a step crosses a
	 * limit, the value is clamped and scale is not called for that event.
	 */
	class ScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector sgd) {
			if (sgd.getScaleFactor() > 1.0) {
				fScaleSize -= 0.008f;
				if (fScaleSize < 0.2) {
					fScaleSize = 0.2f;
				} else {
					glViews[Player.CurrentSelPlayer()].scale(fScaleSize,
							fScaleSize);
				}
			} else if (sgd.getScaleFactor() < 1.0) {

				fScaleSize += 0.05f;
				if (fScaleSize > 1.0f) {
					fScaleSize = 1.0f;
				} else {
					glViews[Player.CurrentSelPlayer()].scale(fScaleSize,
							fScaleSize);
				}
			}

			// Every scale event updates this time, which onTouch uses to block taps and flings for
			// 500 ms.
			lScaleTime = System.currentTimeMillis();
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	/**
	 * The current zoom value shared with the selected player. stopPlay resets the player's scale
	 * to 1 but leaves this field as it is.
	 */
	private float fScaleSize = 1.0f;
	private long lScaleTime = 0;
	private boolean mIsPlaying = false; // 记录播放状态
	private int ptzTimerThreadID = 0;

	/**
	 * Polls the press flags while its id matches ptzTimerThreadID. It sleeps 50 ms when idle and
	 * sends a move then sleeps 200 ms when a direction is held, so a held button sends about five
	 * commands per second. Opposite directions held together cancel out.
	 */
	class PTZTimerThread extends Thread {

		int mThreadID = 0;

		public PTZTimerThread(int threadID) {
			mThreadID = threadID;
		}

		public void run() {
			while (true && mThreadID == ptzTimerThreadID) {
				boolean bLeft = bIsLeftPressed;
				boolean bRight = bIsRightPressed;
				boolean bUp = bIsUpPressed;
				boolean bDown = bIsDownPressed;

				// 相反方向同时按下则忽略
				if (bLeft == true && bRight == true) {
					bLeft = bRight = false;
				}

				if (bUp == true && bDown == true) {
					bUp = bDown = false;
				}

				if (bLeft == false && bRight == false && bUp == false
						&& bDown == false) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// 按键方向与滑动方向相反，左右互换
				glViews[Player.CurrentSelPlayer()].SendPTZAction(bRight,
						bLeft, bUp, bDown, 0);
				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 云台控制弹窗
	private void ptzContorlPopuwindow() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater
				.inflate(R.layout.popupwindow_ptz_control, null);

		RelativeLayout ptzCtrlPanel = (RelativeLayout) view
				.findViewById(R.id.ptzCtrlPanel);

		btnPTZLeft = (Button) view.findViewById(R.id.btnPTZLeft);
		btnPTZLeft.setBackgroundDrawable(new BitmapDrawable(Functions
				.readBitMap(this, R.drawable.control_btn_left)));
		RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) btnPTZLeft
				.getLayoutParams();
		btnParams.width = (int) (mScreenWidth * 0.14);
		btnParams.height = (int) (mScreenWidth * 0.14);
		btnPTZLeft.setLayoutParams(btnParams);
		btnPTZLeft.setOnTouchListener(this);

		btnPTZRight = (Button) view.findViewById(R.id.btnPTZRight);
		btnPTZRight.setBackgroundDrawable(new BitmapDrawable(Functions
				.readBitMap(this, R.drawable.control_btn_right)));
		RelativeLayout.LayoutParams btnParams2 = (RelativeLayout.LayoutParams) btnPTZRight
				.getLayoutParams();
		btnParams2.width = (int) (mScreenWidth * 0.14);
		btnParams2.height = (int) (mScreenWidth * 0.14);
		btnPTZRight.setLayoutParams(btnParams2);
		btnPTZRight.setOnTouchListener(this);

		btnPTZUP = (Button) view.findViewById(R.id.btnPTZUP);
		btnPTZUP.setBackgroundDrawable(new BitmapDrawable(Functions
				.readBitMap(this, R.drawable.control_btn_up)));
		RelativeLayout.LayoutParams btnParams3 = (RelativeLayout.LayoutParams) btnPTZUP
				.getLayoutParams();
		btnParams3.width = (int) (mScreenWidth * 0.14);
		btnParams3.height = (int) (mScreenWidth * 0.14);
		btnPTZUP.setLayoutParams(btnParams3);
		btnPTZUP.setOnTouchListener(this);

		btnPTZDown = (Button) view.findViewById(R.id.btnPTZDown);
		btnPTZDown.setBackgroundDrawable(new BitmapDrawable(Functions
				.readBitMap(this, R.drawable.control_btn_down)));
		RelativeLayout.LayoutParams btnParams4 = (RelativeLayout.LayoutParams) btnPTZDown
				.getLayoutParams();
		btnParams4.width = (int) (mScreenWidth * 0.14);
		btnParams4.height = (int) (mScreenWidth * 0.14);
		btnPTZDown.setLayoutParams(btnParams4);
		btnPTZDown.setOnTouchListener(this);

		float density = getResources().getDisplayMetrics().density;
		float popupWidth = 0.0f;
		popupWidth = (int) (60 * density + 0.5f) * 6 + (int) (40 * density + 0.5f);

		if (popupWidth > 225) {
			popupWidth = 225;
		}

		int y = LocalDefines.getStatusBarHeight(this);

		if (mScreenHeight < mScreenWidth) {
			int width = mScreenHeight * 4 / 5;
			popupWindowMore = new PopupWindow(view, width, ViewGroup.LayoutParams.MATCH_PARENT);

		} else {
			int vertY = (int) ((mScreenHeight - y) * 0.4);
			popupWindowMore = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					vertY);
		}

		popupWindowMore.setFocusable(true);
		popupWindowMore.setOutsideTouchable(true);
		popupWindowMore.setBackgroundDrawable(new BitmapDrawable());
		popupWindowMore.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, 0,
				0);

		// The pad panel is given 40% of the usable height in both orientations.
		int vertY = (int) ((mScreenHeight - y) * 0.4);
		LinearLayout.LayoutParams ptzParams = new LinearLayout.LayoutParams(
				mScreenWidth, vertY);
		ptzCtrlPanel.setLayoutParams(ptzParams);
	}

	/**
	 * Three exit paths. While recording, the dialog only stops the recording and keeps the screen
	 * open. While playing, it asks first and then stops, releases the players and finishes.
	 * Otherwise it closes straight away.
	 */
	private void exitCurrentActivity() {
		if (isRecording) {
			HintDialog.showAsk(this, R.string.is_stop_recording, null, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isRecording = false;
					glViews[Player.CurrentSelPlayer()].StopRecord();
					tBtnImageQl.setText(getString(R.string.str_recording));
					mBtnImageQl.setBackgroundResource(R.drawable.btn_recording);
				}
			}, null);
		} else if (mIsPlaying) {
			HintDialog.showAsk(this, R.string.is_stop_play, null, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopPlay(false);
					LibContext.ClearContext();
					ReleaseGLViewPlayer();

					mIsPlaying = false;
					finish();
				}
			}, null);
		} else {
			stopPlay(false);

			LibContext.ClearContext();
			ReleaseGLViewPlayer();
			finish();
		}
	}

	/**
	 * Saves the camera's current position as a preset on a worker thread. It reports to handler
	 * only while its config id still equals m_nPTZXID, so only the latest save request updates the
	 * UI. A result of 256 reports success with the preset index; any other result reports failure
	 * with the code.
	 */
	private class PTZXThread extends Thread {
		private int m_ThreadConfigID = 0;
		private Handler handler = null;
		LoginHandle lhandle = null;
		private int m_ThreadPTZXID = 0;
		private int m_ThreadPTZXAction = 0;
		private int m_nDeviceID = 0;

		public PTZXThread(Handler handler, int nThreadConfigID,
				LoginHandle lhandle, int ptzxID, int nPTZXAction, int nDeviceID) {
			this.m_ThreadConfigID = nThreadConfigID;
			this.handler = handler;
			this.lhandle = lhandle;
			this.m_ThreadPTZXID = ptzxID;
			this.m_ThreadPTZXAction = nPTZXAction;
			this.m_nDeviceID = nDeviceID;
		}

		public void run() {
			int result = glViews[Player.CurrentSelPlayer()].SetPTZXLocationID(
					m_ThreadPTZXID, lhandle, m_nDeviceID);
			if (m_nPTZXID == m_ThreadConfigID && result == 256) {
				Message message = handler.obtainMessage();
				message.arg1 = PTZX_RESULT_OK;
				message.arg2 = m_ThreadPTZXID;
				handler.sendMessage(message);
			} else {
				if (m_nPTZXID == m_ThreadConfigID) {
					Message message = handler.obtainMessage();
					message.arg1 = PTZX_RESULT_FAIL;
					message.arg2 = result;
					handler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * Generation counter for preset saves; startPTZXConfig increments it before starting each
	 * PTZXThread.
	 */
	private int m_nPTZXID = 0;

	// 预置点适配器
	private class PTZXPiontAdapter extends BaseAdapter {
		private ArrayList<Bitmap> mAppList;
		private LayoutInflater mInflater;
		private Context mContext;
		private String[] keyString;
		private int[] valueViewID;
		private ItemViewHolder holder;

		@SuppressWarnings("unused")
		private class ItemViewHolder {
			ImageView ivPresetImage;
			RoundCornerImageView btnPTZXSet;
			TextView tvPresetText;
			TextView tvIDText;
		}

		public PTZXPiontAdapter(Context c, ArrayList<Bitmap> appList,
				String[] from, int[] to) {
			mAppList = appList;
			mContext = c;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The key and view-id arrays are copied, so later changes to the caller's arrays do
			// not affect the rows. Only the view ids are read, in the order image, set button,
			// text, id.
			keyString = new String[from.length];
			valueViewID = new int[to.length];
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, valueViewID, 0, to.length);
		}

		public int getCount() {
			return mAppList.size();
		}

		public Object getItem(int position) {
			return mAppList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse their tag holder; new rows are inflated and tagged. The holder is
		 * stored in a field shared by all rows.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView != null) {
				holder = (ItemViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.preset_count_item,
						null);
				holder = new ItemViewHolder();
				holder.ivPresetImage = (ImageView) convertView
						.findViewById(valueViewID[0]);
				holder.btnPTZXSet = (RoundCornerImageView) convertView
						.findViewById(valueViewID[1]);
				holder.tvPresetText = (TextView) convertView.findViewById(valueViewID[2]);
				holder.tvIDText = (TextView) convertView.findViewById(valueViewID[3]);
				convertView.setTag(holder);
			}
			PTZXPoint curPTZXPoint = null;
			// 仅当已加载的预置点属于当前设备时读取
			if (LocalDefines._PTZXPointDevID == m_nDeviceID)
				curPTZXPoint = LocalDefines._ptzxPointList.get(position);
			else
				curPTZXPoint = null;

			Bitmap pointImage = curPTZXPoint != null ? curPTZXPoint
					.getFaceImage() : null;
			if (pointImage != null) {
				holder.ivPresetImage.setImageBitmap(pointImage);
				holder.tvPresetText.setVisibility(TextView.GONE);
			} else {
				holder.tvPresetText.setVisibility(TextView.VISIBLE);
				holder.ivPresetImage.setImageBitmap(null);
			}

			ListViewButtonListener listener = new ListViewButtonListener(
					position);

			// Rows are numbered from 1, so position 0 shows "1".
			holder.tvIDText.setText((position + 1) + "");

			holder.ivPresetImage.setOnClickListener(listener);
			holder.btnPTZXSet.setOnClickListener(listener);

			return convertView;
		}

		/**
		 * A tap on the image moves the camera to the preset and closes the popup. A tap on the set
		 * button shows the spinner and starts a save with action 102; handler hides the spinner
		 * when the result arrives.
		 */
		class ListViewButtonListener implements OnClickListener {
			private int position;

			ListViewButtonListener(int pos) {
				position = pos;
			}

			public void onClick(View v) {
				if (v.getId() == holder.ivPresetImage.getId()) {
					locationPTZXPoint(position);
					if (popupWindowMore != null) {
						popupWindowMore.dismiss();
					}
				} else if (v.getId() == holder.btnPTZXSet.getId()) {
					progressBarPresetConfig.setVisibility(ProgressBar.VISIBLE);// 显示加载框
					startPTZXConfig(deviceParam, position,
							102, deviceParam.getnDeviceID());
				}
			}
		}
	}

	/**
	 * The counter is raised before the thread starts, so any save still running from earlier will
	 * stop matching and will not report.
	 */
	private void startPTZXConfig(LoginHandle lhandle, int ptzxID,
			int nPTZXAction, int serverID) {
		m_nPTZXID++;
		new PTZXThread(handler, m_nPTZXID, lhandle, ptzxID, nPTZXAction,
				serverID).start();
	}

	private void locationPTZXPoint(int nIndex) {
		glViews[Player.CurrentSelPlayer()].CallPTZXLocationID(nIndex,
				deviceParam);
	}

	/**
	 * Row taps are handled by the per-row listeners set in getView; this list callback does
	 * nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
	
	/**
	 * An empty result array, as sent when the request is interrupted, returns without action. A
	 * microphone grant only shows a toast, while storage grants repeat the screenshot or recording
	 * that asked for them. A denial offers to open the app's system settings page.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		Logcat.w("onRequestPermissionsResult requestCode="+requestCode
				+" per.len="+permissions.length
				+" gran.len="+grantResults.length);
		
		for(int i=0; i<permissions.length; i++){
			Logcat.w("******permissions="+permissions[i]
					+" grantResults="+grantResults[i]);
		}
		
		if(grantResults.length==0){
			return;
		}

		switch (requestCode) {
		case PERMISSION_REQUEST_MICROPHONE:
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				HintDialog.showAsk(this, R.string.str_permission_microphone, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()));
						startActivity(intent);
					}
				}, null);
			}else{
				
				HintDialog.showToast(this, R.string.microphone_allowed, null);
			}
			break;
		case PERMISSION_REQUEST_STORAGE_SCREENSHOT:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Screenshot();
			} else {
				HintDialog.showAsk(this, R.string.str_permission_storage, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()));
						startActivity(intent);
					}
				}, null);
			}
			break;
		case PERMISSION_REQUEST_STORAGE_RECORD:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				SaveRecordFile();
			} else {
				HintDialog.showAsk(this, R.string.str_permission_storage, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()));
						startActivity(intent);
					}
				}, null);
			}
			break;
		}
	}

	/**
	 * Path of the recording in progress, kept so it can be passed to the media scanner when
	 * recording stops, then cleared.
	 */
	private String mp4File =null;
	
	/**
	 * Toggles MP4 recording on the selected window, saving to <sd
	 * path>/newSmart/yyyyMMddHHmmss(device name).mp4. It needs playback running, and devices with
	 * camera type 1 or 2 are refused. Stopping shows a toast and has the finished file scanned
	 * into the media store.
	 */
	private void SaveRecordFile() {
		String dirFilePath = Functions.GetSDPath();
		if (dirFilePath == null) {
			HintDialog.showToast(this,R.string.sdcard_error,null);
			return;
		}
		dirFilePath = dirFilePath + File.separator + "newSmart";

		File dirFile = new File(dirFilePath);
		if (!dirFile.exists()) {
			Logcat.e("create file dir==>" + dirFile + " result="
					+ dirFile.mkdir());
		}

		if (mIsPlaying) {
			int nCamType = deviceParam.getCamType();
			Logcat.d("login camType = " + nCamType);
			if (nCamType == 1 || nCamType == 2) {
				HintDialog.showToast(this, R.string.not_support_record,null);
				return;
			}
			if (isRecording == false) {
				tBtnImageQl.setText(getString(R.string.str_recording_2));
				mBtnImageQl.setBackgroundResource(R.drawable.btn_recording_click);
				isRecording = true;
				String saveName = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date());
				mp4File = dirFilePath + File.separator + saveName + "("
						+ m_strName + ")" + ".mp4";
				mp4File = mp4File.replace(":", "");
				
				Logcat.i("record path="+mp4File);
				glViews[Player.CurrentSelPlayer()].StartRecord(mp4File);
			} else {
				tBtnImageQl.setText(getString(R.string.str_recording));
				mBtnImageQl.setBackgroundResource(R.drawable.btn_recording);
				HintDialog.showToast(this, R.string.str_record_ok,null);
				isRecording = false;
				glViews[Player.CurrentSelPlayer()].StopRecord();
				
				if(mp4File!=null){
					MediaScannerConnection.scanFile(this, 
							new String[] { mp4File }, 
							new String[] { "video/mp4" },
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									Logcat.i("Scanned video path=" + path + " uri=" + uri);
								}
							});
					mp4File = null;
				}
			}
		} else {
			HintDialog.showToast(this, R.string.str_wait_to_play,null);
		}
	}

	// 初始化右上角菜单
	private void initMenuFragment() {
		MenuParams menuParams = new MenuParams();
		menuParams.setActionBarSize((int) getResources().getDimension(
				R.dimen.context_menu));
		menuParams.setMenuObjects(getMenuObjects());
		menuParams.setClosableOutside(true);
		menuParams.setAnimationDuration(0);
		mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
		mMenuDialogFragment.setItemClickListener(this);
		mMenuDialogFragment.setItemLongClickListener(this);
	}

	// 设置弹框界面
	private List<MenuObject> getMenuObjects() {
		List<MenuObject> menuObjects = new ArrayList<>();

		int res[] = {
				R.string.none,
				R.string.record_play,
				R.string.record_set};
		int icon[] = {
				R.drawable.close_menu,
				R.drawable.ico_playback,
				R.drawable.ico_record};
		for (int i=0; i<res.length; i++) {
			MenuObject menuObject = new MenuObject(this.getString(res[i]));
			menuObject.setResource(icon[i]);
			menuObject.setBgResource(R.color.white);
			menuObjects.add(menuObject);
		}

		return menuObjects;
	}

	/**
	 * Both screens receive the same DeviceInfo as the "camera" extra. Position 0 falls to the
	 * default case and only lets the menu close.
	 */
	@Override
	public void onMenuItemClick(View view, int position) {
		Logcat.v("onMenuItemClick-->" + position);
		switch (position) {
		case 1:
			// 录像回放
			startActivity(new Intent(context, RecordFileActivity.class).putExtra("camera", camera));
			break;
			
		case 2:
			startActivity(new Intent(context, RecordSetActivity.class).putExtra("camera", camera));
			break;

		default:
			break;
		}
	}

	/**
	 * A long press does the same as a normal click.
	 */
	@Override
	public void onMenuItemLongClick(View clickedView, int position) {
		Logcat.v("onMenuItemLongClick-->" + position);
		onMenuItemClick(clickedView, position);
	}
}
