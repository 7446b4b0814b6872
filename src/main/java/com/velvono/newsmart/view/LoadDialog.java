/*
 * A non-cancelable loading dialog that shows itself as soon as it is constructed, displays a
 * message from a string resource and runs the frame animation of its loading image while it has
 * focus. When a delay in seconds is given, onCreate schedules closeDialog so the dialog closes
 * itself; otherwise the caller must call closeDialog.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class LoadDialog extends Dialog {

	private int stringId = 0;
	private int delay = 0;
	public LoadDialog(Context context, int stringId) {
		this(context, stringId, 0);
	}
	public LoadDialog(final Context context, int stringid, int delay) {
		super(context, R.style.DialogStyle);
		if (context instanceof Activity)
			Logcat.v("LoadDialog activity context");
		else {
			int type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			if (Build.VERSION.SDK_INT >= 26) {
				type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			else if (Build.VERSION.SDK_INT>=19 && Build.VERSION.SDK_INT<23){
				type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			Logcat.e("LoadDialog application context, need set "+
					(type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST")+
					" type="+type+" sdk="+Build.VERSION.SDK_INT);
			getWindow().setType(type);
		}
		// Stored before showDialog because show() runs onCreate, which reads both fields.
		this.stringId = stringid;
		this.delay = delay;
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		showDialog();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_load);
		
		((TextView)findViewById(R.id.id_tv_loadingmsg)).setText(stringId);
		if (delay>0) {
			// delay is in seconds: a delay of 3 posts the close after 3000 ms on this thread's
			// looper.
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			    	closeDialog();
			    }
			}, 1000*delay);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Logcat.v("LoadDialog onWindowFocusChanged=="+hasFocus);
		ImageView view = (ImageView)findViewById(R.id.loading);
		AnimationDrawable mAni = (AnimationDrawable)view.getBackground();
		// The animation runs only while the dialog window has focus and stops when it loses it.
		if (hasFocus) {
			mAni.start();
		} else {
			mAni.stop();
		}
	}
	
	private void showDialog() {
		if (!isShowing())
			show();
	}
	
	/**
	 * Does nothing when the dialog is already hidden, so both the timed close and a caller's close
	 * can run.
	 */
	public void closeDialog() {
		if (isShowing())
			cancel();
	}
		
}
