/*
 * Puts a gateway into search mode for new sub-devices and shows a countdown while waiting. The
 * gateway comes from the "gateid" extra, and the "type" extra picks the title, the reset text and
 * the image level. After 500 ms, message 0 calls sendMSG with message 6 and the countdown, then
 * starts an endlessly repeating progress animation that takes one off the count per repeat.
 * Message 101 carries the outcome: success opens AddResultActivity with the device, and failure
 * shows a hint, then closes. Both paths stop the animation and clear the MQTT status.
 */
package com.velvono.newsmart.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;
import com.dd.CircularProgressButton;
import com.velvono.newsmart.view.HintDialog;

/********************
 发现子设备
 *********************/
public class AddDeviceActivity extends Activity implements View.OnClickListener {
	private Context context;
	private CircularProgressButton startBtn;
	private ValueAnimator anim;
	private GateItem gate = null;
	private CnetMqtt mqtt = null;
	/**
	 * Seconds shown on the button. It is passed to sendMSG and counted down once per animation
	 * repeat, stopping at 0.
	 */
	private int time = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.v("AddDeviceActivity onCreate");
		setContentView(R.layout.activity_add_device);
		context = this;

		Intent intent = getIntent();
		int typeSel = 0;
		String gateID = "";
		if (null != intent) {
			typeSel = intent.getIntExtra("type", 0);
			gateID = intent.getStringExtra("gateid");
		}
		// A missing or unknown id leaves gate null, and the screen closes at once because the
		// search needs a gateway.
		gate = GateContainer.getInstance(context).getGate(gateID);
		Logcat.e("gate==" + gate);
		if (null == gate) {//搜索必须指定网关
			finish();
			return;
		} else {
			mqtt = CnetMqtt.getInstance(context);
		}

		String[] types = context.getResources().getStringArray(R.array.devices_array);
		// Out-of-range types fall back to 0 so the array lookups below stay in range; for example,
		// a type of 20 with a shorter array becomes 0.
		if (typeSel < 0 || typeSel >= types.length) typeSel = 0;
		TextView txt = (TextView)findViewById(R.id.titleText);
		txt.setText(String.format(getString(R.string.add_title), types[typeSel]));
		View btn = findViewById(R.id.backBtn);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);

		String[] results = context.getResources().getStringArray(R.array.reset_array);
		txt = (TextView)findViewById(R.id.txt_hint);
		String result = String.format("<br/><font color=\"#53b0fe\">%s</font>", getString(R.string.reset_result));
		// Type 10 builds its text from eight separate strings and highlights the second, fifth and
		// seventh. Every other type inserts the highlighted result line into its own reset_array
		// entry.
		if (10 == typeSel) {//智能门锁
			String arg1 = getString(R.string.reset_lock_1);
			String arg2 = getString(R.string.reset_lock_2);
			String arg3 = getString(R.string.reset_lock_3);
			String arg4 = getString(R.string.reset_lock_4);
			String arg5 = getString(R.string.reset_lock_5);
			String arg6 = getString(R.string.reset_lock_6);
			String arg7 = getString(R.string.reset_lock_7);
			String arg8 = getString(R.string.reset_lock_8);
			txt.setText(Html.fromHtml(String.format("%s<font color=\"#5ab3fe\">%s</font>%s<br/>%s<font color=\"#5ab3fe\">%s</font><br/>%s<font color=\"#5ab3fe\">%s</font>%s",
					arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8)));
		} else {
			txt.setText(Html.fromHtml(String.format(results[typeSel], result)));
		}
		((ImageView)findViewById(R.id.img_reset)).setImageLevel(typeSel);

		startBtn = (CircularProgressButton)findViewById(R.id.start);
		initAnim();
		// Message 0 starts the search 500 ms after creation; onDestroy removes it, so a screen
		// closed before then never sends it.
		handler.sendEmptyMessageDelayed(0, 500);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backBtn:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.v("AddDeviceActivity onDestroy");
		// endSearch cancels the animation, clears the MQTT status and drops any pending 101, so no
		// outcome is handled after the screen is gone.
		endSearch();
		handler.removeMessages(0);
	}
	@Override
	public void onBackPressed() {
		// A running animation means a search is in progress, so the user is asked before leaving;
		// otherwise the screen closes directly.
		if (anim.isRunning()) {
			HintDialog.showAsk(context, R.string.search_hint, null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			}, null);
		} else {
			finish();
		}

	}
	/** 停止搜索 */
	private void endSearch() {
		if (anim != null) {
			anim.cancel();
		}
		if (mqtt != null) {
			mqtt.clearStatus();
		}
		handler.removeMessages(101);
	}
	private void initAnim() {
		// Each one-second run from 1 to 99 stands for one counted second. Repeats are infinite, so
		// the animation stops only through cancel in endSearch.
		anim = ValueAnimator.ofInt(1, 99);
		anim.setDuration(1000);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer value = (Integer) valueAnimator.getAnimatedValue();
				// Values stay within 1..99 here, leaving 100 and -1 for the success and failure
				// states set by message 101.
				if ((value > 0) && (value < 100)) {
					startBtn.setProgress(value);
				}
			}
		});
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				Logcat.v("onAnimationStart==>time=" + time);
				startBtn.setText("" + time);
			}
			@Override
			public void onAnimationEnd(Animator animator) {
				Logcat.v("onAnimationEnd==>time=" + time);
			}
			@Override
			public void onAnimationCancel(Animator animator) {
				Logcat.v("onAnimationCancel==>time=" + time);
			}
			@Override
			public void onAnimationRepeat(Animator animator) {
				// Starting at 60, the button reads 59 after the first repeat and stays at 0 once
				// that is reached.
				if (time > 0) time--;
				Logcat.v("onAnimationRepeat==>time=" + time);
				startBtn.setText("" + time);
			}
		});
		anim.setRepeatCount(ValueAnimator.INFINITE);
		anim.setRepeatMode(ValueAnimator.RESTART);
	}

	/*** 消息处理 ***/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logcat.v("AddDeviceActivity handleMessage==>" + msg.what);
			switch (msg.what) {
				case 0://启动添加子设备带进度条
					// The handler is passed along with gate name, pub, permit value and remaining
					// seconds; this handler treats 101 as the search outcome.
					mqtt.sendMSG(handler, 6,
							gate.getName(), gate.getPub(), gate.permit(), time);
					anim.start();
					break;

				case 101://添加结果
					endSearch();
					// A positive arg1 counts as success and also serves as the string resource for
					// the toast, with the DevItem in obj. On failure, obj holds a message string
					// for the hint.
					if (msg.arg1 > 0) {
						startBtn.setProgress(100);
						startActivity(new Intent(context, AddResultActivity.class)
								.putExtra("device", (DevItem)msg.obj));
						// RESULT_OK is set before finish so the caller sees it; the toast is shown
						// after finish has been called.
						setResult(Activity.RESULT_OK, null);
						finish();

						HintDialog.showToast(context, msg.arg1, null);
					} else {
						// -1 puts the progress button into its error state, and the activity
						// closes once the hint is dismissed.
						startBtn.setProgress(-1);
						HintDialog.showHint(context, R.string.search_fail, (String)msg.obj)
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});
					}
					break;
			}
		}
	};
}
