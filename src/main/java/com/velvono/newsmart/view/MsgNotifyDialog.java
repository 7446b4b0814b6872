/*
 * Shows a dialog as soon as it is constructed, telling the user there is a new message, with one
 * button that opens MsgActivity and one that defers. The constructor gives the window an overlay
 * type when the context is not an Activity, keeps the context for the click handler and shows the
 * dialog. onCreate then fills the ask layout.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.MsgActivity;
import com.velvono.newsmart.utils.Logcat;

public class MsgNotifyDialog extends Dialog {

	private Context context = null;
	public MsgNotifyDialog(Context context) {
		super(context, R.style.DialogStyle);
		if (context instanceof Activity)
			Logcat.v("MsgNotifyDialog activity context");
		else {
			// SDK 26 and up uses the application overlay type, levels 19 to 22 use the toast type,
			// and other levels keep the system alert type.
			int type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			if (Build.VERSION.SDK_INT >= 26) {
				type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			else if (Build.VERSION.SDK_INT>=19 && Build.VERSION.SDK_INT<23){
				type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			Logcat.e("MsgNotifyDialog application context, need set "+
					(type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST")+
					" type="+type+" sdk="+Build.VERSION.SDK_INT);
			getWindow().setType(type);
		}
		this.context = context;
		showDialog();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ask);
		((TextView)findViewById(R.id.title)).setText(R.string.app_name);
		((TextView)findViewById(R.id.msg)).setText(R.string.has_msg);
		Button btn = (Button)findViewById(R.id.btn_yes);
		btn.setText(R.string.go);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FLAG_ACTIVITY_NEW_TASK lets the start succeed when the stored context is not an
				// Activity.
				context.startActivity(new Intent(context, MsgActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				closeDialog();
			}
		});
		btn = (Button)findViewById(R.id.btn_no);
		btn.setText(R.string.next_time);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next time only closes the dialog; nothing is recorded here.
				closeDialog();
			}
		});
	}
	
	private void showDialog() {
		if (!isShowing())
			show();
	}
	
	public void closeDialog() {
		if (isShowing())
			cancel();
	}
	
}
