/*
 * Shows the current gateway's scenes in a grid and its devices in a list filtered by a room
 * spinner, and drives them through one Handler, hdr, which the MQTT and HTTP singletons post
 * refresh and result messages to. onCreate fetches those singletons, onCreateView registers hdr
 * with them and builds the views, and onDestroyView unregisters them again. Clicks, removes,
 * renames and drags arrive from the adapters through the listener callbacks. Remove and rename
 * send a request and open a LoadDialog, which the matching hdr case closes. The shared state is
 * dialog as a one-request-at-a-time guard, room as the device filter and DY as the auto-scroll
 * step while dragging.
 */
package com.velvono.newsmart.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.macrovideo.sdk.media.LoginHandle;
import com.macrovideo.sdk.media.LoginHelperEX;
import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.DetailActivity;
import com.velvono.newsmart.activity.NVPlayerPlayActivity;
import com.velvono.newsmart.activity.WelcomeActivity;
import com.velvono.newsmart.adapter.DeviceAdapter;
import com.velvono.newsmart.adapter.SceneAdapter;
import com.velvono.newsmart.data.CameraDev;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.RoomItem;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MConfig;
import com.velvono.newsmart.utils.SmartDB;
import com.velvono.newsmart.utils.TouchListener;
import com.velvono.newsmart.utils.pullrefresh.PullToRefreshView;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;
import com.velvono.newsmart.view.MyGridView;
import com.velvono.newsmart.view.MyListView;
import com.velvono.newsmart.view.MyScrollView;
import com.velvono.newsmart.view.SelectFamilyDialog;
import com.velvono.newsmart.view.ToastWindow;

import java.util.ArrayList;
import java.util.List;

//设备列表页面
public class MainFragment extends BaseFragment implements AdapterListener, TouchListener	{
	/**
	 * Static so deleteSceneFromDb can reach it without an instance; it stays null until
	 * onCreateView looks up the current gateway.
	 */
	private static GateItem gateItem = null;
	private View layoutView = null;				//父view
	private SceneAdapter gridAdapter = null;	//情景Adapter
	private DeviceAdapter listAdapter = null;	//设备Adapter
	private TextView hint = null;				//双击文本
	private HttpUtil http = null;
	private GateContainer gateC = null;
	private CnetMqtt mqtt = null;
	private PullToRefreshView pullView = null;	//下拉刷新
	private MyScrollView scroll = null;			//触屏控制
	private ToastWindow window = null;			//拖拽图标浮窗
    /**
     * Set in onCreate; deleteSceneFromDb uses it only after gateItem is non-null, which needs
     * onCreateView and so an earlier onCreate.
     */
    private static SmartDB db = null;
    /**
     * Non-null while a request or camera login is pending; onClickPos, onRemove and onRename do
     * nothing new while it is set.
     */
    private LoadDialog dialog = null;

	//消息响应
	private Handler hdr = new Handler()		{
		public void handleMessage(Message msg)	{
			switch(msg.what)	{
			case 0:		//更新设备
				Logcat.v("devices refresh");
				// Dropping queued copies makes a burst of device refresh posts collapse into one
				// setList.
				removeMessages(0);
				if(listAdapter != null)	//更新设备
					listAdapter.setList(gateC.getDevices(room), room);
				break;
			case 100:	//更新情景
				Logcat.v("scenes refresh");
				removeMessages(100);
				if(gridAdapter != null)	//更新情景
					gridAdapter.setList(gateC.getScenes(true));
				break;
			case 101:	//交互回复
				// The MQTT status is cleared even when no dialog is open, so a late reply still
				// resets it.
				mqtt.clearStatus();
				removeMessages(101);
				if(dialog != null)	{
					dialog.closeDialog();
					dialog = null;
					if(msg.arg1 > 0)		//返回有错误码说明超时
						HintDialog.showToast(context, msg.arg1, null);
					else					//显示消息
						HintDialog.showHint(context, R.string.link_opt_error, (String)msg.obj);
				}
				break;
			case 200:	//摄像头登录
				Bundle data = msg.getData();
				// The bundle is the one built on the login thread in onClickPos; only 256 opens
				// the player, and the whole bundle (name, camera, device_param) is passed on to
				// it.
				LoginHandle handle = (LoginHandle)data.getParcelable("device_param");
				int result = handle.getnResult();
		        Logcat.i("login result=" + result);
		        if(dialog != null)	{
		        	dialog.closeDialog();
		        	dialog = null;
		        }
		        if(result == 256)	{
		        	Logcat.d("login camType = " + handle.getCamType());
		        	Intent intent = new Intent(context, NVPlayerPlayActivity.class);
		        	intent.putExtras(data);
		        	startActivity(intent);
		        }
		        else if(result == -257)
		        	HintDialog.showHint(context, R.string.connecting_fail, getString(R.string.camera_net_error));
		        else	{
		        	// Any other result code is put into the error text, for example 5 gives the
		        	// camera_data_error format filled with 5.
		        	String str = String.format(getString(R.string.camera_data_error), result);
		        	HintDialog.showHint(context, R.string.connecting_fail, str);
		        }
				break;
			case 24:	//http刷新完毕
				Logcat.e("http refresh done");
				// arg1 is a string resource, for example refresh_hint posted by onRefresh when
				// getAll returns false.
				if(pullView.setRefreshing(false))	//正在显示下拉刷新
					HintDialog.showToast(context, msg.arg1, null);
				break;
			case 41:	//删除摄像头状态
				if(dialog != null)	{
					dialog.closeDialog();
					dialog = null;
				}
				if(msg.arg1 == 0)		//删除成功
					HintDialog.showToast(context, R.string.delete_suc, null);
				else if(msg.arg1 == 50000 || msg.arg1 == 50011)
					new LogoutDialog(context, (String)msg.obj);
				else	{
					// Codes other than 0, 50000 and 50011 are shown raw, for example arg1 7 with
					// obj "busy" gives "code:7,msg:busy".
					String text = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
					HintDialog.showHint(context, R.string.delete_fail, text);
				}
				break;
			case 102:	//刷新家庭
				Logcat.e("family refresh");
				// refreshRoom rebuilds names in place, so notifyDataSetChanged shows the new
				// rooms, and the spinner then goes back to the current room or to index 0.
				refreshHome();
				refreshHint();
				int sel = refreshRoom();
				adapter.notifyDataSetChanged();
				spinner.setSelection(sel);
				break;
			case 42:	//改名摄像头状态
				if(dialog != null)	{
					dialog.closeDialog();
					dialog = null;
				}
				if(msg.arg1 == 0)		//改名成功
					HintDialog.showToast(context, R.string.rename_suc, null);
				else if(msg.arg1 == 50000 || msg.arg1 == 50011)
					new LogoutDialog(context, (String)msg.obj);
				else	{
					String text = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
					HintDialog.showHint(context, R.string.rename_fail, text);
				}
				break;
			case 2442:	//获取家庭
				Logcat.v("MainFragment 2442");
				// Posted 300 ms after onCreateView.
				http.getFamily();
				break;
			case -1:	//滚动
				// Reposts itself every 10 ms and scrolls DY pixels each time, so the loop runs
				// until onTouch or onDestroy removes code -1.
				scroll.smoothScrollBy(0, DY);
				hdr.sendEmptyMessageDelayed(-1, 10);
				break;
			case -3:	//下拉刷新
				pullView.setRefreshing(true, true);
				break;
			}
		}
	};
	/**
	 * txtHome may be null, so both onCreate and this method check it before use.
	 */
	private void refreshHome()	{
		if(txtHome == null)	{
			Logcat.e("txtHome null!");
			return;
		}
		if(gateC.hasFamily())	{		//有家庭
			txtHome.setText(gateC.getFamilyName());
			txtHome.setVisibility(View.VISIBLE);
		}
		else	//没有家庭
			txtHome.setVisibility(View.GONE);
	}
	/**
	 * Picks the first missing item in the order family, gateway, scene.
	 */
	private void refreshHint()	{
		if(!gateC.hasFamily())	//没有家庭
			hint.setText(R.string.no_family);
		else if(gateC.isEmpty())	//没有设备
			hint.setText(R.string.no_gate);
		else	//没有情景
			hint.setText(R.string.no_scene);
	}
	/**
	 * Rebuilds names with "all rooms" at index 0 and returns the spinner index of room. For rooms
	 * [Kitchen, Bed] and room "Bed", names becomes [all, Kitchen, Bed] and 2 is returned. An empty
	 * or no longer listed room gives 0, and a duplicate name resolves to its first match.
	 */
	private int refreshRoom()	{
		names.clear();
		names.add(getString(R.string.all_room));
		List<RoomItem> vec = gateC.getRooms();
		for(int i = 0; i < vec.size(); i++)	{
			names.add(vec.get(i).getName());
		}
		int n = 0;
		if(!room.isEmpty())	{
			for(int i = 1; i < names.size(); i++)	{
				if(room.equals(names.get(i)))	{
					n = i;
					break;
				}
			}
		}
		Logcat.i("refreshRoom==size=" + names.size() + " sel=" + n);
		return n;
	}
	/**
	 * @param savedInstanceState:保存状态
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// The singletons are fetched here because onCreateView and initView use them straight
		// away.
		super.onCreate(savedInstanceState);
		Logcat.v("MainFragment onCreate");
		window = ToastWindow.getInstance(context);
		mqtt = CnetMqtt.getInstance(context);
		http = HttpUtil.getInstance(context);
		gateC = GateContainer.getInstance(context);
        db = SmartDB.getInstance(context);
		if(titleText != null)
			titleText.setText("");
		if(txtHome != null)	{
			txtHome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog gets hdr so that it can post back to this fragment.
					new SelectFamilyDialog(context, hdr);
				}
			});
		}
	}
	@Override
	//生成父view=layoutView
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logcat.v("MainFragment onCreateView");
		layoutView = inflater.inflate(R.layout.fragment_main, container, false);
		// hdr is registered with mqtt before initView creates listAdapter, and gateC.setAdapter
		// must come after initView, since listAdapter is null until then.
		mqtt.setHdr(hdr);	//设置UI的hdr到mqtt
		initView();			//创建控件
        gateC.setAdapter(listAdapter);
		http.setHdr(hdr);
		gateItem = gateC.getGate(WelcomeActivity.gate_id);	//获取当前网关
		if(gridAdapter != null)
			gridAdapter.setList(gateC.getScenes(true));		//重置设置情景
		if(listAdapter != null)
			listAdapter.setList(gateC.getDevices(room), room);	//重置设置设备
		if(gateItem != null)	//获取网关状态
			mqtt.refresh(gateItem);
		hdr.sendEmptyMessageDelayed(2442, 300);	//获取家庭信息

		return layoutView;
	}

    /**
     * Deletes the stored scenes for a topic id; the current gateway's in-memory scenes are cleared
     * only when the topic is that gateway's id.
     */
    public static void deleteSceneFromDb(String topicid) {
		Logcat.v("scenes refresh deleteSceneFromDb---:" + topicid + " gate:" + WelcomeActivity.gate_id);
        if (WelcomeActivity.gate_id == null || WelcomeActivity.gate_id.isEmpty() || topicid == null || gateItem == null)
            return;

        db.deleteSceneByTopicid(topicid);
        if (topicid.equals(WelcomeActivity.gate_id))
        	gateItem.delSceneAll();
    }

	private void initView()	{
		pullView = (PullToRefreshView)layoutView.findViewById(R.id.pull_to_refresh);
		pullView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logcat.v("PullToRefreshView onRefresh device/scene");
				// If getAll returns false, a delayed code 24 closes the pull indicator after one
				// second and shows refresh_hint.
				MConfig.auto_refresh = false;
				if(!http.getAll())	{	//1秒后结束下拉并显示提示
					hdr.removeMessages(24);
					Message msg = hdr.obtainMessage(24);
					msg.arg1 = R.string.refresh_hint;
					hdr.sendMessageDelayed(msg, 1000);
				}
			}
		});
		hint = (TextView)layoutView.findViewById(R.id.txt_hint);
		View text = layoutView.findViewById(R.id.txt_edit);
		gridAdapter = new SceneAdapter(context, hint, (TextView)text, gateC.getScenes(true));
		MyGridView grid = (MyGridView)layoutView.findViewById(R.id.grid_scene);
		grid.setAdapter(gridAdapter);
		gridAdapter.setListener(this);
		text = layoutView.findViewById(R.id.txt_edit_dev);
		listAdapter = new DeviceAdapter(context, (TextView)text, gateC.getDevices(room), room);
		MyListView list_view = (MyListView)layoutView.findViewById(R.id.list_dev);
		list_view.setAdapter(listAdapter);
		listAdapter.setListener(this);
		scroll = (MyScrollView)layoutView.findViewById(R.id.main_root);
		scroll.setListener(this);
		refreshHome();	//刷新family的文本
		refreshHint();	//刷新双击文本
		// The spinner is looked up and names filled before the ArrayAdapter wraps that same list.
		spinner = (Spinner)layoutView.findViewById(R.id.spinner);
		refreshRoom();	//刷新房间列表
		adapter = new ArrayAdapter<String>(context, R.layout.spinner_title, names);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				Logcat.v("Spinner onItemSelected==>" + pos);
				// Position 0 means all devices; a toast appears only when a named room has no
				// devices.
				if(pos == 0)
					room = "";
				else
					room = names.get(pos);
				List<DevItem> vec = gateC.getDevices(room);
				listAdapter.setList(vec, room);
				if(!room.isEmpty() && vec.size() == 0)
					HintDialog.showToast(context, R.string.no_dev_hint, null);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}	
		});
	}
	
	/**
	 * Backs the spinner adapter and is changed in place by refreshRoom, so it must not be
	 * replaced.
	 */
	private List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter = null;
	private Spinner spinner = null;
	private String room = "";	//当前选择的房间,房间名为""表示显示全部设备
	/**
	 * finish退出编辑模式
	 * @return boolean:false正常退出，true编辑结束
	 */
	public boolean quitEdit()	{
		// Both adapters are checked without short-circuit, so a single call takes both out of edit
		// mode.
		boolean b = false;
		if(gridAdapter != null && gridAdapter.isEdit())	{
			gridAdapter.changeEdit();	//编辑结束
			b = true;
		}
		if(listAdapter != null && listAdapter.isEdit())	{
			listAdapter.changeEdit();	//编辑结束
			b = true;
		}
		return b;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logcat.e("MainFragment onDestroyView");
		// Unregistering stops later replies from touching views that are gone; the listeners are
		// cleared for the same reason.
		mqtt.cancelHdr(hdr);
		gateC.cancelAdapter(listAdapter);
		http.cancelHdr(hdr);
		pullView.cancelAnim();
		listAdapter.setListener(null);
		gridAdapter.setListener(null);
		scroll.setListener(null);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logcat.e("MainFragment onDestroy");
		hdr.removeMessages(0);
		hdr.removeMessages(100);
		hdr.removeMessages(-1);
		hdr.removeMessages(-3);
		hdr.removeMessages(24);
		// Reset so a recreated drag does not start with a leftover scroll step.
		DY = 0;
	}
	//互斥按钮的监听>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	@Override
	public void onDragStart(View v, int pos) {
		// Pull-to-refresh is off during a drag so the drag is not taken as a pull; onTouch turns
		// it back on when the finger lifts.
		pullView.setEnabled(false);	//禁止下拉刷新
		window.showItem(v, pos);	//显示item
	}
	@Override
	public void onClickPos(int tag, int index) {
		DevItem dev = listAdapter.getItem(index);
		Logcat.v("MainFragment onClickPos dev=" + dev);
		if(dev == null)
			return;
		// Camera login runs on a new thread and posts its result as message 200, so dialog and
		// activity work happen on hdr.
		if(dev instanceof CameraDev)	{	//摄像头登录
			if(dialog != null)	return;
	 		dialog = new LoadDialog(context, R.string.connecting_camera);
	 		new Thread()	{
	 			@Override
	 			public void run()	{
			        Logcat.v("start login camera=" + String.valueOf(dev));
			        LoginHandle handle = LoginHelperEX.getDeviceParamEX(((CameraDev)dev).getDev(), 0);
			        Message msg = hdr.obtainMessage(200);
			        Bundle data = new Bundle();
			        data.putString("name", dev.getName());
			        data.putParcelable("camera", ((CameraDev)dev).getDev());
			        data.putParcelable("device_param", handle);
			        msg.setData(data);
			        hdr.sendMessage(msg);
			        Logcat.v("login camera done");
	 			}
	 		}.start();
		}
		else
			startActivity(new Intent(context, DetailActivity.class).putExtra("device", dev));
	}
	@Override
	public void onRemove(Object obj) {
		if(!gateC.getIsAdmin())	{	//必须为家庭的管理者
			HintDialog.showHint(context, R.string.not_admin, null);
			return;
		}
		// CameraDev is tested first, so cameras go over HTTP and other devices over MQTT. For
		// cameras the dialog opens only if the request was sent; for other devices it opens before
		// sendMSG and closes on reply 101.
		if(obj instanceof CameraDev)	{	//删除摄像头
			DevItem dev = (DevItem)obj;
			if(dialog == null)	{
				HttpUtil http = HttpUtil.getInstance(context);
				if(http.delCamera(hdr, dev.getDeviceId()))	//请求已发出
					dialog = new LoadDialog(context, R.string.deleting);
			}
		}
		else if(obj instanceof DevItem)	{	//删除网关设备
			if(dialog == null)	{
				DevItem dev = (DevItem)obj;
				dialog = new LoadDialog(context, R.string.deleting);
				// Command 2 here and 1 in onRename tell sendMSG which operation to send.
				mqtt.sendMSG(hdr, 2, gateC.getGateName(dev.getGateId()),
						dev.getTopic(), dev.deleteCmd(), 10);
			}
		}
	}
	@Override
	public void onRename(Object obj, String name) {
		if(!gateC.getIsAdmin())	{	//必须为家庭的管理者
			HintDialog.showHint(context, R.string.not_admin, null);
			return;
		}
		// Same admin check, branch order and dialog handling as onRemove, with the new name passed
		// on.
		if(obj instanceof CameraDev)	{	//重命名摄像头
			DevItem dev = (DevItem)obj;
			if(dialog == null)	{
				HttpUtil http = HttpUtil.getInstance(context);
				if(http.renameCamera(hdr, dev.getDeviceId(), name))	//请求已发出
					dialog = new LoadDialog(context, R.string.renaming);
			}
		}
		else if(obj instanceof DevItem)	{	//重命名网关设备
			if(dialog == null)	{
				DevItem dev = (DevItem)obj;
				dialog = new LoadDialog(context, R.string.renaming);
				mqtt.sendMSG(hdr, 1, gateC.getGateName(dev.getGateId()),
						dev.getTopic(), dev.fixName(name), 10);
			}
		}
	}
	//<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	private int DY = 0;	//每次滚动距离,非0时滚动
	@Override
	public void onTouch(MotionEvent event) {
		float x = event.getRawX();
		float y = event.getRawY();
		int action = event.getAction();
		int kind = window.getKind();		//浮窗类型
		// A kind of 0 or less means no drag is under way, so the touch is ignored.
		if(kind <= 0)	return;
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)	{
			// Kind 1 is a device drag and kind 2 a scene drag; lifting or cancelling ends it and
			// stops the auto-scroll.
			switch(kind)	{
			case 1:
				listAdapter.endDrag();	//设备拖动结束
				break;
			case 2:
				gridAdapter.endDrag();	//情景拖动结束
				break;
			}
			hdr.removeMessages(-1);	//取消滚动
			DY = 0;
			window.hideItem();
			pullView.setEnabled(true);	//允许下拉刷新
		}
		else	{
			// The top zone uses view-relative Y and the bottom zone raw Y against the screen
			// height. On a 1920-pixel screen, raw y 1880 is past 1870 and gives DY 10. The check
			// on DY == 0 keeps to a single scroll loop.
			if(event.getY() < 50)	{	//上滚
				if(DY == 0)	{
					DY = -10;
					hdr.sendEmptyMessage(-1);
				}
			}
			else if(y > window.getScreenH() - 50)	{	//下滚
				if(DY == 0)	{
					DY = 10;
					hdr.sendEmptyMessage(-1);
				}
			}
			else	{
				hdr.removeMessages(-1);
				DY = 0;
			}
			switch(kind)	{
			case 1:	{
				int dy = (int)y;
				// A device drag moves the float only vertically (x passed as -1); a scene drag
				// passes both coordinates.
				window.updatepos(-1, dy);
				listAdapter.cacul(dy);	//手指移动设备排列
				break;
			}
			case 2:	{
				int dx = (int)x;
				int dy = (int)y;
				window.updatepos(dx, dy);
				gridAdapter.cacul(dx, dy);	//手指移动情景排列
				break;
			}
			}
		}
	}
	@Override
	public boolean interrupt() {
		// Uses the same test as onTouch: true while a drag float is shown.
		return window.getKind() > 0;
	}
}
