/*
 * Logs the user out and shows a dialog that leads back to login. The constructor clears the user
 * data and the gate container, registers a dismiss listener that calls LoginActivity.toLogin, then
 * shows the dialog. onCreate fills the hint layout with the message and a re-login button that
 * closes the dialog, which in turn triggers that listener.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.LoginActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.utils.Logcat;

public class LogoutDialog extends Dialog {

	private String msg = "";
	public LogoutDialog(final Context context, String msg) {
		super(context, R.style.DialogStyle);
		if (context instanceof Activity)
			Logcat.v("LogoutDialog activity context");
		else {
			int type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			if (Build.VERSION.SDK_INT >= 26) {
				type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			else if (Build.VERSION.SDK_INT>=19 && Build.VERSION.SDK_INT<23){
				type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			Logcat.e("LogoutDialog application context, need set "+
					(type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST")+
					" type="+type+" sdk="+Build.VERSION.SDK_INT);
			getWindow().setType(type);
		}
		this.msg = msg;
		// Session data is cleared at construction, before the user sees or answers the dialog.
		UserInfo.getInstance(context).quit();
		GateContainer.getInstance(context).clear();
		
		// cancel() also dismisses, so the button and the back key both end at the login screen;
		// the dialog keeps Dialog's default cancelable setting.
		this.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				LoginActivity.toLogin(context);
			}});

		// msg is set before this because show() runs onCreate, which reads it.
		showDialog();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_hint);
		((TextView)findViewById(R.id.title)).setText(R.string.app_name);
		((TextView)findViewById(R.id.msg)).setText(msg);
		Button btn = (Button)findViewById(R.id.btn_ok);
		btn.setText(R.string.re_login);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
	}
	
	private void showDialog() {
		if (!isShowing())
			show();
	}
	
	private void closeDialog() {
		if (isShowing())
			cancel();
	}
	
}
