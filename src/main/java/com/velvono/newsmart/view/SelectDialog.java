/*
 * Picks the gateway that a new scene or device will belong to, then opens the matching editor
 * activity for result. With no gateways it only shows a hint. With one it skips the list and goes
 * straight on. With several it shows a list and continues with the tapped entry. kind chooses the
 * target, and arg is passed through to it.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.AddDeviceActivity;
import com.velvono.newsmart.activity.SceneActivity;
import com.velvono.newsmart.adapter.GatewayAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.SceneItem;
import com.velvono.newsmart.utils.Logcat;

import java.util.List;

public class SelectDialog extends Dialog{
	public static final int DO_SCENE = 1;
	public static final int DO_DEVICE = 2;
	private Context context = null;
	/**
	 * DO_SCENE or DO_DEVICE; any other value makes go do nothing.
	 */
	private int kind = -1;
	/**
	 * For DO_SCENE it indexes scene_array for the default name and goes into the new SceneItem.
	 * For DO_DEVICE it is sent as the type extra.
	 */
	private int arg = 0;
	private List<GateItem> gates = null;
	
	public SelectDialog(Context context, int kind, int arg) {
		super(context, R.style.DialogStyle);
		Logcat.v("new SelectDialog==>kind="+kind+" arg="+arg);
		this.context = context;
		this.kind = kind;
		this.arg = arg;
		GateContainer gateContainer = GateContainer.getInstance(context);
		gates = gateContainer.getGates();
		if (gates.size() == 0) {
			HintDialog.showToast(context,R.string.add_gate_hint,null);
		}else if(gates.size() == 1){
			// A single gateway is used without showing the dialog, so onCreate never runs.
			go(0);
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
        hint.setText(R.string.sel_gate);
        
        ListView list = (ListView)findViewById(R.id.list);
        GatewayAdapter adapter = new GatewayAdapter(context, gates);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				go(position);
				closeDialog();
			}
		});
    }
	
	
	/**
	 * context must be an Activity, since startActivityForResult is called on it with request code
	 * 0. For example, DO_SCENE with arg 1 builds a SceneItem from 1 and scene_array[1], plus the
	 * chosen gateway's id and pub.
	 */
	private void go(int index){
		GateItem item = gates.get(index);
		switch (kind) {
			case DO_SCENE:
				String[] array = context.getResources().getStringArray(R.array.scene_array);
				((Activity) context).startActivityForResult(new Intent(context, SceneActivity.class)
						.putExtra("scene", new SceneItem(0,arg, array[arg],item.getGateId(),item.getPub())), 0);
				break;
			case DO_DEVICE:
				((Activity) context).startActivityForResult(new Intent(context, AddDeviceActivity.class)
						.putExtra("gateid",item.getGateId()).putExtra("type",arg), 0);
				break;
		}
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
