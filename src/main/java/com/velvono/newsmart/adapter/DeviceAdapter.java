/*
 * Lists the devices of one room in a ListView and switches between a normal mode and an edit mode
 * through changeEdit, which the toggle text view or a long press on a normal row triggers. In
 * normal mode each row's layout depends on the device kind and its number of switch ends, and
 * flipping a switch publishes a control message over MQTT. In edit mode every row uses the edit
 * layout, with delete, rename and drag handles. A drag begins with a long press on an edit row,
 * which calls the listener's onDragStart and then startDrag; cacul(y) then moves the dragged item
 * to the row at y, and endDrag finishes the drag. Leaving edit mode saves the current order for
 * the room through GateContainer.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.AlarmMsgActivity;
import com.velvono.newsmart.data.CameraDev;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.ViewContainer;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.EditDialog;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.SelectRoomDialog;
import com.velvono.newsmart.view.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAdapter extends BaseAdapter {
	/**
	 * View type ids returned by getItemViewType; each switch type equals the number of switch ends
	 * plus one, so single (2) and double (3) match devices with 1 and 2 ends.
	 */
	private final int VIEW_TYPE_COUNT = 5;
	private final int VIEW_TYPE_EDIT = 0;
	private final int VIEW_TYPE_NONE_SWITCH = 1;
	private final int VIEW_TYPE_SIGNLE_SWITCH = 2;
	private final int VIEW_TYPE_DOUBLE_SWITCH = 3;
	private final int VIEW_TYPE_CAMERA_DEVICE = 4;
	
	/**
	 * Receives drag start, remove, rename and row click events; while it is null, a long press in
	 * edit mode starts no drag and delete or rename change nothing.
	 */
	private AdapterListener listener;
	private Context context;
	/**
	 * Edit/save toggle supplied by the constructor; its label and color follow edit mode.
	 */
	private TextView txt=null;
	private List<DevItem> lists = new ArrayList<DevItem>();
	/**
	 * Holds the edit-mode row views registered by position in getView; cacul reads row locations
	 * from it and the drag methods hide or show rows through it.
	 */
	private ViewContainer manage = new ViewContainer();
	private String room="";
	/**
	 * Index of the item being dragged, or -1 when no drag is active; cacul does nothing while it
	 * is -1.
	 */
	private int inv = -1;
	private boolean edit=false;
	
	public boolean isEdit(){
		return edit;
	}
	
	/**
	 * Toggles edit mode. Entering only relabels the toggle as save. Leaving writes the list order
	 * as a JSON array of {gate, id} objects under the current room, so reorders made by cacul are
	 * stored only when edit mode is left here.
	 */
	public void changeEdit(){
		edit ^= true;
		if(edit){
			txt.setText(R.string.save);
			txt.setTextColor(context.getResources().getColor(R.color.cpb_red));
			HintDialog.showToast(context, R.string.edit_dev, null);
		}else{
			JSONArray order = new JSONArray();
			try{
				for(int i=0; i<lists.size() ;i++){
					DevItem dev = lists.get(i);
					JSONObject obj = new JSONObject();
					obj.put("gate", dev.getGateId());
					obj.put("id", dev.getDeviceId());
					order.put(obj);
				}
			}catch (JSONException e) {
				Logcat.e("DeviceAdapter new order json error=>\n" + e.toString());
				e.printStackTrace();
			}
			GateContainer.getInstance(context).saveDevices(room,order.toString());
			txt.setText(R.string.edit);
			txt.setTextColor(context.getResources().getColor(R.color.txt_green));
			HintDialog.showToast(context, R.string.quit_edit, null);
		}
		// The refresh is needed in both directions because getItemViewType returns the edit type
		// for every row while editing, so each row must be rebuilt with the other layout.
		this.notifyDataSetChanged();
	}
	
	public DeviceAdapter(Context context,TextView txt,List<DevItem> lists,String room){
		this.context=context;
		this.txt=txt;
		// The same control both enters edit mode and saves, because every click flips the mode.
		txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeEdit();
			}
		});
		setList(lists,room);
	}
	
	/**
	 * Stores the given list reference itself, so reorders made by cacul act on the caller's list
	 * object.
	 */
	public void setList(List<DevItem> lists,String room){
		this.lists=lists;
		this.room=room;
		Logcat.v("refresh devices list size=>"+this.lists.size()+" in room=>"+ this.room);
		this.notifyDataSetChanged();
	}
	
	// find the drop position for the y coordinate and move the dragged item there
	public void cacul(int y){
		if(inv==-1) return;
		int sz = lists.size();
		int sel = 0;
		// The loop stops at the first row whose top lies below y or whose location is unknown, and
		// the step back then picks the last row starting at or above y. Example: with tops 0, 100
		// and 200 and y=150, the loop stops at sel=2 and steps back to 1; y=-5 stays at 0.
		for(; sel<sz; sel++){
			int[] loc = manage.getLoc(sel);
			if(loc!=null){
				if(loc[1]>y)
					break;
			}else break;
		}
		if(sel>0){
			int[] loc = manage.getLoc(sel-1);
			if(loc!=null) sel--;
		}
		// Only a change of target moves anything. The dragged item is taken out at its old index
		// and put back at sel, clamped to the shortened list size. The hidden slot then follows
		// it: the old slot is shown again and the new one is hidden.
		if(inv != sel){
			Logcat.i("find list view inv:"+inv+" sel:"+sel);
			if(inv<sz && inv>=0){
				DevItem item = lists.remove(inv);
				if(sel>lists.size()) sel=lists.size();
				lists.add(sel, item);
				this.notifyDataSetChanged();
			}
			manage.visOne(inv, View.VISIBLE);
			manage.visOne(sel, View.INVISIBLE);
		}
		// inv now holds the dragged item's new index, so the next call compares against where the
		// item sits now.
		inv = sel;
	}
	
	/**
	 * Marks pos as the dragged item and hides its row view, leaving an empty slot that cacul moves
	 * along with the item.
	 */
	private void startDrag(int pos){
		inv = pos;
		manage.visOne(inv, View.INVISIBLE);
	}
	
	/**
	 * Shows the row at the final drag index again and clears inv, which turns later cacul calls
	 * into no-ops until the next startDrag.
	 */
	public void endDrag(){
		manage.visOne(inv, View.VISIBLE);
		inv = -1;
	}
	
	@Override
	public int getCount() {
		return lists!=null ? lists.size():0;
	}

	@Override
	public DevItem getItem(int position) {
		if(position>=0 && position <lists.size()){
			return lists.get(position);
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
	    return VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Edit mode overrides every device type. Otherwise cameras get their own layout, a kind
		// above 1 gets a row without switches, and the rest map their end count to a layout: 1 end
		// gives 2 (single) and 2 ends give 3 (double).
		if(edit) return VIEW_TYPE_EDIT;
		DevItem dev = lists.get(position);
		if(dev instanceof CameraDev)
			return VIEW_TYPE_CAMERA_DEVICE;
		else if(dev.getKind()>1)
			return VIEW_TYPE_NONE_SWITCH;
		else
			return dev.getEndLenth()+1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewBean bean;
		final DevItem dev=lists.get(position);
		final String name=dev.getName();
		int viewType = this.getItemViewType(position);
		// Ids of the switch views in the single and double layouts; only the first size entries
		// are looked up.
		final int[] btnsId={R.id.dev_switch1,R.id.dev_switch2};
			
		// size is set only when a view is inflated, so edit and camera rows get an empty switch
		// array, and a recycled view keeps the array built with its own layout.
		int size=0;
		if (convertView == null) {
			Logcat.v("DeviceAdpter getView new pos==>"+position+" viewType="+viewType);
			bean = new ViewBean();
			switch(viewType){
			case VIEW_TYPE_EDIT:
				convertView = LayoutInflater.from(context).inflate(R.layout.item_device_edit, parent, false);
				bean.icoDelete = convertView.findViewById(R.id.delete);
				bean.icoEdit = convertView.findViewById(R.id.lyt_edit);
				break;
			case VIEW_TYPE_NONE_SWITCH:
				convertView = LayoutInflater.from(context).inflate(R.layout.item_device_none_switch, parent, false);
				size=0;
				break;
			case VIEW_TYPE_SIGNLE_SWITCH:
				convertView = LayoutInflater.from(context).inflate(R.layout.item_device_single_switch, parent, false);
				size=1;
				break;
			case VIEW_TYPE_DOUBLE_SWITCH:
				convertView = LayoutInflater.from(context).inflate(R.layout.item_device_double_switch, parent, false);
				size=2;
				break;
			case VIEW_TYPE_CAMERA_DEVICE:
				convertView = LayoutInflater.from(context).inflate(R.layout.item_device_camera, parent, false);
				bean.msgLyt = convertView.findViewById(R.id.lyt_msg);
				bean.point = convertView.findViewById(R.id.point);
				break;
			}
			
			// These views exist in every layout, so they are looked up after the inflate for the
			// specific type.
			bean.devView = (ImageView) convertView.findViewById(R.id.devView);
			bean.devNameText=(TextView) convertView.findViewById(R.id.devNameText);
			bean.room=(TextView) convertView.findViewById(R.id.txt_room);
			bean.arrow=convertView.findViewById(R.id.img_arrow);

			bean.btns=new SwitchButton[size];
			for(int i=0;i<bean.btns.length;i++){
				bean.btns[i]=(SwitchButton) convertView.findViewById(btnsId[i]);
			}
			convertView.setTag(bean);
		} else {
			bean=(ViewBean) convertView.getTag();
		}
			
		bean.devNameText.setText(name);
		bean.devView.setImageLevel(dev.getType());
		
		String rm = dev.getRoom(context);
		if(rm==null) {
			bean.room.setText(R.string.set_room);
			bean.arrow.setVisibility(View.GONE);
		}else{
			bean.room.setText(rm);
			bean.arrow.setVisibility(View.VISIBLE);
		}
			
		for (int i = 0; i < bean.btns.length; i++) {
			final int index=i;
			// Each bind sets the switch from the device's state for that index, where 1 means on,
			// and attaches a listener tied to this row's device and index.
			bean.btns[index].initCheck(dev.getState(index) == 1);
			bean.btns[index].setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(SwitchButton buttonView, boolean isChecked) {
					Logcat.i("stateBtn onCheckedChanged==>"+ name+" index="+index+" isChecked: "+isChecked);
					// A user toggle publishes the device's control payload for that index on the
					// device topic, then opens a loading dialog.
					CnetMqtt.getInstance(context).sendMSG(dev.getTopic(),dev.control(index,isChecked));
					new LoadDialog(context,R.string.loading,1);
				}
				
			});
		}
		
		final View dragView = convertView;
		// Edit rows drop the normal click handler and use a long press to start a drag instead of
		// toggling edit mode.
		if(viewType==VIEW_TYPE_EDIT){
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Logcat.e("device move onLongClick");
					// startDrag runs only after the listener has been told, so no drag starts when
					// no listener is set.
					if(listener!=null){
						listener.onDragStart(dragView,1);
						startDrag(position);
					}
					return true;
				}
			});
			bean.icoDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 // Removal happens only after the user confirms, and deleting from the list is
					 // left to the listener.
					 HintDialog.showAsk(context,R.string.is_del_dev,name,new DialogInterface.OnClickListener(){
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        if(listener!=null) listener.onRemove(dev);
		                    }}, null);
				}
			});
			
			bean.icoEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final EditDialog dlg = new EditDialog(context, name);
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Logcat.v("EditDialog onDismiss");
							String editStr = dlg.getName();
							// The new name is passed on only when it is not empty and differs from
							// the current name; dismissing without a change does nothing.
							if(!editStr.isEmpty() && !editStr.equals(name)){
								if(listener!=null) listener.onRename(dev,editStr);
							}
						}
					});
				}
			});
			// Registers this view under its position so that cacul can read row locations and the
			// drag methods can toggle its visibility; only edit rows are registered.
			manage.addOne(convertView, position);
		}else{
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the clicked view's id together with the row position.
					if(listener!=null) listener.onClickPos(v.getId(),position);
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Logcat.e("device edit onLongClick");
					// A long press on any normal row enters edit mode.
					changeEdit();
					return true;
				}
			});
			if(viewType==VIEW_TYPE_CAMERA_DEVICE){
				CameraDev cm = (CameraDev)dev;
				// The point is shown only while the camera reports isNotify.
				bean.point.setVisibility((cm.isNotify()?View.VISIBLE:View.INVISIBLE));
				bean.msgLyt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logcat.v("click camera=="+dev);
						// Opens the alarm message screen, passing the device name as the title and
						// the camera's device value.
						Intent i = new Intent(context,AlarmMsgActivity.class);
						i.putExtra("title", dev.getName());
						i.putExtra("device", ((CameraDev)dev).getDev());
						context.startActivity(i);
					}
				});
			}
		}
		
		// The room label is active in both modes; when the device has no room, the label shows the
		// set-room prompt and the arrow is hidden.
		bean.room.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logcat.e("fix room onClick");
				new SelectRoomDialog(context, dev);
			}
		});
		
		return convertView;
	}
	
	public void setListener(AdapterListener listener) {
		this.listener = listener;
	}
	
	public final class ViewBean {
		ImageView devView;
		TextView devNameText;
		SwitchButton btns[];
		TextView room;
		View arrow,icoDelete,icoEdit;
		View msgLyt,point;
	}
}
