/*
 * Lets the user pick an on, off or toggle action for one endpoint of a device from the list in the
 * "list" extra. The choice goes back to the caller as a DeviceAction along with the received
 * "index". A spinner of room names, headed by an all-rooms entry, filters the list through
 * GateContainer's rooms. ActionSelAdapter reports button taps through onClickPos, which builds the
 * result and finishes.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.ActionSelAdapter;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.DeviceAction;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.RoomItem;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;

import java.util.ArrayList;
import java.util.List;

public class ActionSelActivity extends Activity implements View.OnClickListener, AdapterListener {
	private List<DevItem> devs = null;
	private ActionSelAdapter adapter = null;
	/**
	 * Passed back unchanged with the result. It stays -1 when the caller gives none; 0 or more
	 * switches the title to the selection wording and shows a hint toast.
	 */
	private int index = -1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		TextView title = (TextView)findViewById(R.id.titleText);
		title.setText(R.string.add_action);
		View btn = findViewById(R.id.backBtn);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);
		findViewById(R.id.lyt_spinner).setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		if (null != intent) {
			devs = (List<DevItem>) intent.getSerializableExtra("list");
			index = intent.getIntExtra("index", -1);
		}
		if (index >= 0) {
			title.setText(R.string.sel_action);
			HintDialog.showToast(this, R.string.sel_action_hint, null);
		}

		// A missing list becomes an empty one, so the adapter and the room filter never receive
		// null.
		if (null == devs) {
			devs = new ArrayList<DevItem>();
		}
		Logcat.e("ActionSelActivity devs size==" + devs.size() + " index=" + index);
		adapter = new ActionSelAdapter(this, devs, findViewById(R.id.txt_hint));
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// Cleared again in onDestroy so the adapter keeps no listener pointing at a finished
		// activity.
		adapter.setListener(this);

		//房间列表
		final GateContainer gateC = GateContainer.getInstance(this);
		final List<String> names = new ArrayList<String>();
		// Position 0 is the all-rooms entry, so room i sits at spinner position i+1 and
		// names.get(pos) returns its name.
		names.add(getString(R.string.all_room));
		List<RoomItem> rooms = gateC.getRooms();
		for (int i = 0; i < rooms.size(); i++) {
			names.add(rooms.get(i).getName());
		}

		Spinner spinner = (Spinner)findViewById(R.id.spinner);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_title, names);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
				Logcat.v("Spinner onItemSelected==>" + pos);
				// Position 0 looks up the empty name; when getRoom returns null the full list is
				// shown. For example, position 2 shows only the devices the second room's filter
				// keeps.
				String name = "";
				if (pos > 0) {
					name = names.get(pos);
				}
				// Filtering always starts from the full devs list, so switching rooms never
				// narrows an already filtered list.
				List<DevItem> devsFilter = devs;
				RoomItem ir = gateC.getRoom(name);
				if (ir != null) {
					devsFilter = ir.filter(devs);
				}
				adapter.setList(devsFilter);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.setListener(null);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.backBtn:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onClickPos(int id, int pos) {
		//设备内控制动作: 0-关, 1-开, 2-切换
		DevItem dev = adapter.getItem(pos);
		// A position with no device sets no result and keeps the screen open.
		if (null == dev) return;
		int type = 0;
		int ep = 0;
		// Plain ids map to endpoint 0 and the "_r" ids to endpoint 1; for example, open_r gives
		// type 1 on endpoint 1. Any other id keeps type 0 on endpoint 0.
		switch (id) {
			case R.id.swicth:
			case R.id.swicth_r:
				type = 2;
				ep = id == R.id.swicth ? 0 : 1;
				break;
			case R.id.open:
			case R.id.open_r:
				type = 1;
				ep = id == R.id.open ? 0 : 1;
				break;
			case R.id.close:
			case R.id.close_r:
				type = 0;
				ep = id == R.id.close ? 0 : 1;
				break;
		}

		DeviceAction action = new DeviceAction(dev.getDeviceId(), dev.getEndpoint(ep), type);
		Intent intent = new Intent();
		intent.putExtra("action", action);
		intent.putExtra("index", index);
		// The caller receives RESULT_OK with the device id, the chosen endpoint, the type and the
		// original index.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	/**
	 * The remaining listener callbacks have no use on this screen.
	 */
	@Override
	public void onRemove(Object obj) {}
	@Override
	public void onRename(Object obj, String name) {}
	@Override
	public void onDragStart(View view, int pos) {}
}
