/*
 * Shows one document from a list passed in the launching intent inside an embedded TbsReaderView,
 * and can push that document to a DLNA device over Wi-Fi. The push button either uses the single
 * known device or asks the user to pick one, then creates a PushThread that takes commands through
 * setCmd and makes the DlnaController calls off the UI thread. The thread posts the push result to
 * the handler, which closes the loading dialog and then either marks the button selected or
 * cancels the thread. Pressing push again, or destroying the activity, sends a stop command so the
 * thread stops the device and then exits.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.DocFile;
import com.velvono.newsmart.data.MediaInfo;
import com.velvono.newsmart.utils.DlnaController;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.NetUtils;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.SelectDlnaDialog;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;

public class DocActivity extends Activity implements View.OnClickListener, TbsReaderView.ReaderCallback {
	private Context context = null;
	private TextView title = null;
	private View push = null;
	private List<MediaInfo> docs = null;
	private int index = 0;
	private PushThread pushThd = null;

	private TbsReaderView mTbsReaderView = null;

	/**
	 * Receives push results from PushThread: what 1 means success and what 0 means failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logcat.v("DocActivity handleMessage=>" + msg.what);
			// push() and onDestroy clear pushThd when they stop a push, so a result that arrives
			// afterwards is ignored.
			if (pushThd == null) {
				return;
			}
			if (dialog != null) {
				dialog.closeDialog();
				dialog = null;
			}
			switch (msg.what) {
				case 1:
					HintDialog.showToast(context, R.string.push_suc, null);
					push.setSelected(true);
					break;
				case 0:
					HintDialog.showToast(context, R.string.push_fail, null);
					// CMD_CANCEL equals the idle value 0, so it only clears alive and the thread
					// exits without calling controller.stop().
					pushThd.setCmd(PushThread.CMD_CANCEL, null);
					pushThd = null;
					break;
			}
		}
	};

	/**
	 * Set while a push is in flight. The device callback checks it so a second push is not
	 * started, and the thread reports a result only while it is set.
	 */
	private LoadDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.i("PhotoActivity onCreate");
		setContentView(R.layout.activity_doc);
		this.context = this;

		title = (TextView) findViewById(R.id.titleText);

		View backBtn = findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);

		push = findViewById(R.id.pushBtn);
		push.setOnClickListener(this);
		push.setVisibility(View.VISIBLE);

		initData();

		mTbsReaderView = new TbsReaderView(this, this);
		LinearLayout rl = (LinearLayout) findViewById(R.id.rl_header);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		rl.addView(mTbsReaderView, ll);

		// Scratch directory for the reader under external storage, created if it is missing.
		String bsReaderTemp = Environment.getExternalStorageDirectory() + "/TbsTemp";
		File bsReaderTempFile =new File(bsReaderTemp);

		if (!bsReaderTempFile.exists())
		{
			bsReaderTempFile.mkdir();
		}

		Bundle bundle = new Bundle();
		// Needs at least one document in the intent; initData keeps index in range but leaves an
		// empty list empty.
		String fileName = docs.get(index).getmPath();
		bundle.putString("filePath", fileName);
		bundle.putString("tempPath", bsReaderTemp);

		String fileExt = getFileType(fileName);
		// The file is opened only if the reader accepts its extension.
		boolean result = mTbsReaderView.preOpen(fileExt, false);
		if (result) {
			mTbsReaderView.openFile(bundle);
		}
	}

	/**
	 * Returns the text after the last dot, for example "report.v2.pdf" gives "pdf" and "notes"
	 * gives "".
	 */
	private String getFileType(String fileName)
	{
		String type = "";

		if (null == fileName || fileName.equals(""))
		{
			return type;
		}

		int dot = fileName.lastIndexOf('.');
		if (dot <= -1)
		{
			return "";
		}

		type = fileName.substring(dot + 1);
		return type;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.i("PhotoActivity onDestroy");
		// Drops queued results so no toast or view change happens after destroy.
		handler.removeCallbacksAndMessages(null);
		if (pushThd != null) {
			pushThd.setCmd(PushThread.CMD_STOP, null);
			pushThd = null;
		}
		mTbsReaderView.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backBtn:
				finish();
				break;
			case R.id.pushBtn:
				push();
				break;
		}
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			docs = (List<MediaInfo>) intent.getSerializableExtra("photos");
			// An out-of-range position is reset below; for example, pos 5 with 3 documents becomes
			// 0.
			index = intent.getIntExtra("pos", 0);
		}
		if (docs == null) {
			docs = new ArrayList<>();
		}
		Logcat.e("DocActivity photos size==" + docs.size() + " index=" + index);
		if (index < 0 || index >= docs.size()) {
			index = 0;
		}
	}

	private void push() {
		if (pushThd == null) {
			if (NetUtils.isWifiConnected(this)) {
				// With exactly one known device the push starts at once; otherwise the user picks
				// from a dialog.
				if (DlnaActivity.listDev != null && DlnaActivity.listDev.size() == 1) {
					play(DlnaActivity.listDev.get(0));
				} else {
					new SelectDlnaDialog(context, new SelectDlnaDialog.CallBack() {
						@Override
						public void onSelDevice(Device dev) {
							if (dialog == null) {
								play(dev);
							}
						}
					});
				}
			} else {
				HintDialog.showToast(this, R.string.no_wifi, null);
			}
		} else {
			pushThd.setCmd(PushThread.CMD_STOP, null);
			pushThd = null;
			push.setSelected(false);
			HintDialog.showToast(this, R.string.stop_push, null);
		}
	}

	private void play(Device dev) {
		MediaInfo doc = null;
		if (index >= 0 && index < docs.size()) {
			doc = docs.get(index);
		}
		Logcat.i("play photo======>" + doc);
		if (doc == null)
			return;

		title.setText(doc.getmName());

		if (dev != null) {
			// Creating the thread starts it, and it waits for the CMD_PUSH sent below.
			pushThd = new PushThread(dev);
			dialog = new LoadDialog(context, R.string.pushing);
		}

		if (pushThd != null) {
			pushThd.setCmd(PushThread.CMD_PUSH, doc);
		}
	}

	@Override
	public void onCallBackAction(Integer action, Object arg1, Object arg2) {
	}

	public class PushThread extends Thread {
		private boolean alive = true;
		private DlnaController controller = null;

		private static final int CMD_CANCEL = 0;
		private static final int CMD_PUSH = 1;
		private static final int CMD_STOP = 2;

		/**
		 * 0 means no command is pending, and a new setCmd overwrites an unconsumed one.
		 */
		private int cmd = 0;
		private Object arg = null;

		private PushThread(Device dev) {
			controller = new DlnaController(dev);
			start();
		}

		public synchronized void setCmd(int cmd, Object arg) {
			Logcat.v("setCmd===>cmd=" + cmd + " arg=" + arg);
			this.cmd = cmd;
			this.arg = arg;
			// Stop and cancel clear alive, but a pending stop command still runs before the loop
			// exits.
			if (cmd == CMD_CANCEL || cmd == CMD_STOP) {
				alive = false;
			}
			// Wakes run() if it is blocked in wait().
			notifyAll();
		}

		@Override
		public void run() {
			// Runs until stopped and no pending command is left
			while (true) {
				int cmd = 0;
				Object arg = null;
				synchronized (this) {
					Logcat.w("waitCmd alive==>" + alive + " cmd=" + this.cmd);
					// Takes the pending command, or waits for one, then clears it so each command
					// runs once; a wake-up with no command just loops again.
					if (alive || this.cmd > 0) {
						if (this.cmd == 0) {
							Logcat.v("wait");
							try {
								wait();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						cmd = this.cmd;
						arg = this.arg;
						this.cmd = 0;
						this.arg = null;
					} else {
						break;
					}
				}
				boolean result = false;
				switch (cmd) {
					case CMD_PUSH:
						// Only a DocFile is pushed; any other MediaInfo leaves result false and
						// reports failure.
						if (arg instanceof DocFile) {
							result = controller.setUrl(context, (MediaInfo) arg);
						}
						if (dialog != null) {
							handler.sendEmptyMessage(result ? 1 : 0);
						}
						break;
					case CMD_STOP:
						result = controller.stop();
						break;
				}
				Logcat.i("push thread result=" + result + " cmd=" + cmd + " arg=" + arg);
			}
			Logcat.e("push thread done");
		}
	}

}
