/*
 * Lists DLNA devices found by the shared DlnaContaner and hands the tapped one to a CallBack.
 * onCreate registers hdr with the container, and hdr refreshes the list on message 0. Dismissal
 * unregisters hdr and stops the search. The dialog is shown as soon as it is constructed.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.DlnaAdapter;
import com.velvono.newsmart.utils.DlnaContaner;
import com.velvono.newsmart.utils.Logcat;

import org.cybergarage.upnp.Device;

public class SelectDlnaDialog extends Dialog implements DialogInterface.OnDismissListener{
	private Context context = null;
	private DlnaContaner dlnaC = null;
	private DlnaAdapter adapter = null;
	/**
	 * Each message 0 reloads the whole device list, so removing further queued 0s avoids repeated
	 * refreshes.
	 */
	private Handler hdr = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 0:
					hdr.removeMessages(0);
					adapter.setList(dlnaC.getmDevices());
			}
		}
	};
	private CallBack cb = null;

	public SelectDlnaDialog(Context context,CallBack cb) {
		super(context, R.style.DialogStyle);
		this.context = context;
		this.cb = cb;
		// Registered before show, so every way of closing, including cancel, runs the cleanup in
		// onDismiss.
		setOnDismissListener(this);
		showDialog();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.v("SelectDlnaDialog onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select);
        dlnaC = DlnaContaner.getInstance();
        dlnaC.addHdr(hdr);
		TextView hint = (TextView)findViewById(R.id.txt_hint);
        hint.setText(R.string.select_dlna_hint);
		ListView list = (ListView) findViewById(R.id.list);
        adapter = new DlnaAdapter(context, dlnaC.getmDevices());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device device = adapter.getItem(position);
                // An empty row is ignored and the dialog stays open.
                if(device == null)return;
                if(cb != null){
                    cb.onSelDevice(device);
                }
                closeDialog();
            }
        });
    }


    private void showDialog() {
		if (!isShowing()) {
			show();
		}
	}
	
	private void closeDialog() {
		if (isShowing()) {
			cancel();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Logcat.e("SelectDlnaDialog onDismiss");
		// dlnaC is set only in onCreate, so this check covers a dismissal before onCreate ran.
		if(dlnaC != null){
			dlnaC.cancelHdr(hdr);
			dlnaC.stopSearch();
		}
		hdr.removeMessages(0);
	}

	public interface CallBack{
		void onSelDevice(Device device);
	}
}
