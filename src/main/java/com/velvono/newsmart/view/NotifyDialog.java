/*
 * An input dialog that shows itself on construction with the given text in an edit field. onCreate
 * clears msg, so getMsg returns the entered text only after a valid confirm, and an empty string
 * after cancel.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class NotifyDialog extends Dialog {

	private String msg = "";
	private Context context = null;
	public NotifyDialog(Context context, String msg) {
		super(context, R.style.DialogStyle);
		this.msg = msg;
		this.context = context;
		showDialog();
	}
	
	public String getMsg() { return msg; }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_notify);
		final EditText edit = (EditText)findViewById(R.id.edit);
		edit.setText(msg);
		msg = "";
		View btn = findViewById(R.id.btn_confirm);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String n = edit.getText().toString().trim();
				// The length limit is in bytes of the default charset, not characters: 40
				// characters of three bytes each give 120 bytes and are rejected.
				int bytes = n.getBytes().length;
				Logcat.e("NotifyDialog n="+n+" len="+n.length()+" bytes="+bytes);
				// An empty or over-long entry shows a toast and keeps the dialog open.
				if (n.isEmpty())
					HintDialog.showToast(context, R.string.msg_error, null);
				else if (bytes>100)
					HintDialog.showToast(context, R.string.msg_long, null);
				else {
					msg = n;
					closeDialog();
				}
			}
		});
		btn.requestFocus();
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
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
