/*
 * Static helpers that build the app's hint and yes/no dialogs and show a single reused toast. Both
 * dialog builders follow one pattern: create a dialog with DialogStyle, give its window an overlay
 * type when the context is not an Activity, show it, then set the layout and wire the buttons, and
 * return the shown dialog. The string-id overloads load the resource, format it with an optional
 * parameter and pass the result on. showAskFamily builds on showAsk to send the user to
 * FamilyGuideActivity.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.FamilyGuideActivity;
import com.velvono.newsmart.utils.Logcat;

public class HintDialog {
	/**
	 * Shared by all callers: created on the first showToast and reused afterwards, so a new
	 * message replaces the text of the current toast instead of queueing another.
	 */
	private static Toast toast = null;
	
	public static Dialog showHint(final Context context, final String msg, int titleId) {
		final Dialog dialog = new Dialog(context, R.style.DialogStyle);		
		// A dialog on a non-Activity context cannot attach to an activity window, so its window
		// type is chosen by SDK. Level 26 and up uses the application overlay type, levels 19 to
		// 22 use the toast type, and any other level keeps the system alert type.
		if (!(context instanceof Activity)) {
			int type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			if (Build.VERSION.SDK_INT >= 26) {
				type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			else if (Build.VERSION.SDK_INT>=19 && Build.VERSION.SDK_INT<23){
				type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			Logcat.e("showHint application context, need set "+
					(type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST")+
					" type="+type+" sdk="+Build.VERSION.SDK_INT);
			dialog.getWindow().setType(type);
		}
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The dialog is shown before its content is set; the views looked up below come from
		// dialog_hint, so they exist only after setContentView.
		dialog.show();
		dialog.setContentView(R.layout.dialog_hint);
		((TextView)dialog.findViewById(R.id.title)).setText(titleId);
		((TextView)dialog.findViewById(R.id.msg)).setText(msg);
		Button btn = (Button)dialog.findViewById(R.id.btn_ok);
		btn.setText(R.string.ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Logcat.d("quit showHint: " + msg);
		return dialog;
	}
	
	public static Dialog showHint(Context context, String msg) {
		return showHint(context, msg,  R.string.hint);
	}
	
	public static Dialog showHint(Context context, int msgid, String param) {
		String s=context.getString(msgid);
		// Formats only when a parameter is given, e.g. a resource "Saved %s" with "x" gives "Saved
		// x"; with null the raw string is shown unchanged.
		if (param!=null)
			s=String.format(s, param);
		return showHint(context, s);
	}
	
	public static Dialog showAsk(final Context context, int stringid, String param, final android.content.DialogInterface.OnClickListener yes, final android.content.DialogInterface.OnClickListener no) {
		String msg=context.getResources().getString(stringid);
		if (param!=null)
			msg=String.format(msg, param);
		final Dialog dialog = new Dialog(context, R.style.DialogStyle);
		if (!(context instanceof Activity)) {
			int type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			if (Build.VERSION.SDK_INT >= 26) {
				type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			else if (Build.VERSION.SDK_INT>=19 && Build.VERSION.SDK_INT<23){
				type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			Logcat.e("showAsk application context, need set "+
					(type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST")+
					" type="+type+" sdk="+Build.VERSION.SDK_INT);
			dialog.getWindow().setType(type);
		}
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setContentView(R.layout.dialog_ask);
		((TextView)dialog.findViewById(R.id.title)).setText(R.string.hint);
		((TextView)dialog.findViewById(R.id.msg)).setText(msg);
		Button btn = (Button)dialog.findViewById(R.id.btn_yes);
		btn.setText(R.string.yes);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller's listener runs first and the dialog is cancelled afterwards, so a
				// null listener just closes it.
				if (yes!=null)
					yes.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.cancel();
			}
		});
		
		btn = (Button)dialog.findViewById(R.id.btn_no);
		btn.setText(R.string.no);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (no!=null)
					no.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				dialog.cancel();
			}
		});
		Logcat.d("quit showAsk: " + msg);
		return dialog;
	}
	
	public static void showToast(Context context, String msg) {
		// Built on the application context so the kept toast does not hold the caller's Activity.
		if (toast == null) toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		else toast.setText(msg);
		toast.show();
		Logcat.d("quit showToast: " + msg);
	}
	
	public static void showToast(Context context, int msgid, String param) {
		// A zero id means no message, so nothing is shown.
		if (msgid==0)
			return ;
		String s=context.getResources().getString(msgid);
		if (param!=null)
			s=String.format(s, param);
		showToast(context, s);
	}
	
	public static void showAskFamily(final Activity context, String msg) {
		// msg fills the format argument of ask_family; only the yes answer opens
		// FamilyGuideActivity, while no just closes the dialog.
		HintDialog.showAsk(context, R.string.ask_family, msg, new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(context, FamilyGuideActivity.class));
			}
		}, null);
	}	
	
}
