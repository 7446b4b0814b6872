/*
 * A message dialog with agree and disagree buttons that share one click listener. It is not shown
 * when constructed; setClickListener stores the listener and then shows the dialog, so onCreate
 * can bind that listener to both buttons.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velvono.newsmart.R;

public class MsgDialog extends Dialog {

	private String msg = "";
	private View.OnClickListener clickListener = null;
	public MsgDialog(Context context, String msg) {
		super(context, R.style.DialogStyle);
		this.msg = msg;
	}
	
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
		showDialog();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ask);
		((TextView)findViewById(R.id.title)).setText(R.string.msg);
		((TextView)findViewById(R.id.msg)).setText(msg);
		Button btn = (Button)findViewById(R.id.btn_yes);
		btn.setText(R.string.agree);
		// Both buttons get the same listener, so it must tell them apart by view id and close the
		// dialog itself; nothing here closes it.
		btn.setOnClickListener(clickListener);
		btn = (Button)findViewById(R.id.btn_no);
		btn.setText(R.string.disagree);
		btn.setOnClickListener(clickListener);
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
