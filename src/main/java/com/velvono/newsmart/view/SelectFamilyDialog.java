/*
 * Lets the user switch the current family from the list kept by GateContainer. Choosing the
 * current family only shows a note. Choosing another starts a worker thread that stores the new
 * family and posts messages 102, 0 and 100 to the caller's handler. The worker then reports to the
 * dialog's own handler, which closes the LoadDialog and shows success or failure. The LoadDialog
 * field keeps a second switch from starting while one runs.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.FamilyAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.Logcat;

import java.util.List;

import org.json.JSONObject;

public class SelectFamilyDialog extends Dialog{
	private Context context = null;
	/**
	 * The caller's handler, which receives messages 102, 0 and 100 once a switch is stored.
	 */
	private Handler hdr = null;
	private List<JSONObject> familys = null;
	/**
	 * Created on the thread that builds the dialog, so the worker's result is shown there rather
	 * than on the worker. A non-null obj means the switch went through and carries the family
	 * name. A null obj means it failed, and the dialog stays open for another try.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(dialog != null){
				dialog.closeDialog();
				dialog = null;
			}
			if(msg.obj != null){
				HintDialog.showToast(context,R.string.switch_home_suc,(String) msg.obj);
				closeDialog();
			}else{
				HintDialog.showToast(context,R.string.switch_home_fail,null);
			}
		}
	};
	private LoadDialog dialog = null;
	
	public SelectFamilyDialog(Context context,Handler hdr) {
		super(context, R.style.DialogStyle);
		this.context = context;
		this.hdr = hdr;
		GateContainer gateContainer = GateContainer.getInstance(context);
		familys = gateContainer.getFamilyList();
		// An empty list shows a hint and the dialog is never shown.
		if (familys.size() == 0) {
			HintDialog.showToast(context,R.string.no_family,null);
		}else{
			showDialog();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select);
        
        TextView hint = (TextView)findViewById(R.id.txt_hint);
        hint.setText(R.string.select_home);
        
        ListView list = (ListView)findViewById(R.id.list);
        GateContainer gateContainer = GateContainer.getInstance(context);
        // Passing the current family id lets the adapter report the current row through getSel.
        final FamilyAdapter adapter = new FamilyAdapter(context,familys,gateContainer.getFamilyId());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final JSONObject obj = adapter.getItem(position);
                // Stays empty when the JSON has no name, and the switch still goes ahead.
                String name = "";
                try {
                    name = obj.getString("name");
                } catch (Exception e) {
                    Logcat.e("onItemClick parse family json name error===\n"+e.toString());
                    e.printStackTrace();
                }
                if(position == adapter.getSel()){
                    HintDialog.showToast(context,R.string.in_home,name);
                    closeDialog();
                    return;
                }
                if(dialog == null){
                    dialog = new LoadDialog(context,R.string.switch_home);
                    final String finalName = name;
                    new Thread(){
                        @Override
                        public void run() {
                            // Obtained before the try, so a message is sent even when setFamilys
                            // throws. obj is set only after every step succeeds, which is how the
                            // handler tells success from failure.
                            Message msg = handler.obtainMessage(0);
                            try {
                                Thread.sleep(500);
                                GateContainer.getInstance(context).setFamilys(obj);
                                // 102 goes out at once, while 0 and 100 follow 500 ms later.
                                hdr.sendEmptyMessage(102);
                                hdr.sendEmptyMessageDelayed(0,500);
                                hdr.sendEmptyMessageDelayed(100,500);
                                msg.obj = finalName;
                            } catch (Exception e) {
                                Logcat.e("hand select family error==>\n"+e.toString());
                                e.printStackTrace();
                            }
                            handler.sendMessage(msg);
                        }
                    }.start();
                }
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
}
