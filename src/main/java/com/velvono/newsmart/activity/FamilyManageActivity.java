/*
 * Lists the user's families and switches the active one. Tapping the current family opens
 * FamilyActivity; tapping another asks for confirmation, then a worker thread stores that family
 * in the GateContainer singleton and posts the result to handler. The handler closes the wait
 * dialog and, on success, opens FamilyActivity. The dialog field marks a switch in progress and
 * blocks a second one.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.FamilyAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;

import org.json.JSONObject;

public class FamilyManageActivity extends Activity implements View.OnClickListener{
	
	private Context context;
	private GateContainer gateC = null;
	private FamilyAdapter adapter;
	/**
	 * Success is signalled by a non-null obj holding the family name, which the worker sets only
	 * after setFamilys returns without throwing.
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
				HintDialog.showToast(context, R.string.switch_home_suc, (String)msg.obj);
				context.startActivity(new Intent(context, FamilyActivity.class));
			}else{
				HintDialog.showToast(context, R.string.switch_home_fail, null);
			}
		}
	};
	private LoadDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.e("FamilyManageActivity onCreate");
		setContentView(R.layout.activity_family_manage);
		context = this;
		gateC = GateContainer.getInstance(context);
		
		((TextView)findViewById(R.id.titleText)).setText(R.string.menu_share);
		View back = findViewById(R.id.backBtn);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);
		
		View add = findViewById(R.id.addBtn);
		add.setOnClickListener(this);
		add.setVisibility(View.VISIBLE);
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logcat.v("FamilyManageActivity onResume");
		// Reloads the list together with the current family id on each resume, so a switch or a
		// newly added family shows up.
		if(adapter != null){
			adapter.setList(gateC.getFamilyList(), gateC.getFamilyId());
		}
	}

	private void initView(){
		ListView listview = (ListView)findViewById(R.id.listView);
		adapter = new FamilyAdapter(context, findViewById(R.id.txt_hint));
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				int sel = adapter.getSel();
				// Tapping the family that is already selected skips the switch and opens its
				// screen directly.
				if(position == sel){//cur item
					context.startActivity(new Intent(context, FamilyActivity.class));
					return;
				}
				// A switch already in progress ignores further taps.
				if(dialog != null){return;}
				final JSONObject family = adapter.getItem(position);
				// If the JSON has no name, the confirm text and success toast use an empty string.
				String txt = "";
				try{
					txt = family.getString("name");
				}catch(Exception e){
					Logcat.e("onItemClick parse family json name error===\n"+e.toString());
					e.printStackTrace();
				}
				final String name = txt;
				HintDialog.showAsk(context, R.string.switch_home_hint, txt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialog = new LoadDialog(context, R.string.switch_home);
								new Thread(){
									@Override
									public void run() {
										// The message is obtained before the try so it is sent
										// whether or not the switch fails; obj stays null on
										// failure.
										Message msg = handler.obtainMessage(0);
										try{
											sleep(500);
											GateContainer ctn = GateContainer.getInstance(context);
											ctn.setFamilys(family);
											msg.obj = name;
										}catch (Exception e){
											Logcat.e("hand select family error==>\n"+e.toString());
											e.printStackTrace();
										}
										handler.sendMessage(msg);
									}
								}.start();
							}
						}, null);
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.backBtn:
				finish();
				break;

			case R.id.addBtn:
				startActivity(new Intent(context, FamilyGuideActivity.class));
				break;

			default:
				break;
		}
	}
	
}
