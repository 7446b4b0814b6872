/*
 * Shows the user's message list and lets each message be accepted or declined. onCreate posts an
 * internal what 0 message to hdr after 300 ms; hdr then asks HttpUtil for the list and later
 * receives its replies as what 36 and what 37. Tapping a row opens a MsgDialog whose buttons send
 * dealMsg with the row's position. The dialog field is shared state: while a LoadDialog is
 * showing, no new request is started.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.MsgAdapter;
import com.velvono.newsmart.data.MsgItem;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;
import com.velvono.newsmart.view.MsgDialog;

import java.util.List;

public class MsgActivity extends Activity implements View.OnClickListener {
	private Context context;
	private MsgAdapter adapter;

	/**
	 * Serves both as the internal load trigger and as the reply target handed to HttpUtil, so all
	 * replies are handled on the main thread.
	 */
	private Handler hdr = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isDestroyed()) return; // a reply that comes after the screen is gone
			switch (msg.what) {
				case 0:
					// A request starts only when no LoadDialog is open, and the LoadDialog is
					// created only when getMsg returns true, so a refused request leaves no
					// spinner.
					if (dialog == null) {
						if (HttpUtil.getInstance(context).getMsg(hdr)) {
							dialog = new LoadDialog(context, R.string.msging);
						}
					}
					break;

				// Every branch first closes the loading dialog. arg1 0 puts the list in obj into
				// the adapter; 50000 or 50011 open a LogoutDialog with obj as text; any other code
				// shows a hint and finishes the screen once it is dismissed.
				case 36:
					if (dialog != null) {
						dialog.closeDialog();
						dialog = null;
					}

					if (msg.arg1 == 0) {
						if (adapter != null)
							adapter.setList((List<MsgItem>) msg.obj);
					} else if (msg.arg1 == 50000 || msg.arg1 == 50011) {
						new LogoutDialog(context, (String) msg.obj);
					} else {
						// Example: arg1 7 and obj "busy" give "code:7,msg:busy".
						String tip = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
						HintDialog.showHint(context, R.string.msg_fail, tip).setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
					}
					break;

				case 37:
					if (dialog != null) {
						dialog.closeDialog();
						dialog = null;
					}

					// The two logout codes stop here, so no row is removed and no plain hint is
					// shown.
					if (msg.arg1 == 50000 || msg.arg1 == 50011) {
						new LogoutDialog(context, (String) msg.obj);
						break;
					}

					// Codes 0 and 51000 remove the row at index arg2; the hint with obj is shown
					// for every code except the logout ones.
					if (msg.arg1 == 0 || msg.arg1 == 51000) {
						adapter.remove(msg.arg2);
					}
					HintDialog.showHint(context, (String) msg.obj);
					break;
			}
		}
	};

	/**
	 * Non-null while a request is running; it is checked before both getMsg and dealMsg to block a
	 * second request.
	 */
	private LoadDialog dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		context = this;

		((TextView)findViewById(R.id.titleText)).setText(R.string.menu_msg);
		View backBtn = findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);

		initView();

		// This delayed message is removed in onDestroy if it has not yet run.
		hdr.sendEmptyMessageDelayed(0, 300);

		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(123456);	//取消通知
	}

	private void initView() {
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new MsgAdapter(context, findViewById(R.id.txt_hint));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Logcat.v("onItemClick pos=" + position);
				final MsgItem item = adapter.getItem(position);
				if (item == null) {
					return;
				}
				final MsgDialog md=new MsgDialog(context, item.getMsg());
				md.setClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only btn_yes counts as accept; any other button in the dialog is taken
						// as decline.
						boolean bYes = (v.getId() == R.id.btn_yes);
						if (dialog == null) {
							// position goes to dealMsg, and the remove in case 37 takes its index
							// from arg2; the MsgDialog closes only if the request started,
							// otherwise it stays open.
							if (HttpUtil.getInstance(context).dealMsg(hdr, item.get_id(), bYes, item.describe(bYes), position)) {
								dialog = new LoadDialog(context, R.string.dealing);
								md.closeDialog();
							}
						}
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending load so no request starts after the screen is gone, and closes its dialog.
		hdr.removeMessages(0);
		if (dialog != null) dialog.closeDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backBtn:
				finish();
				break;
		}
	}
}
