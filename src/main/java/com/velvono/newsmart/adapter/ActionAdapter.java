/*
 * Shows an editable, reorderable list of actions (device, delay and notify actions) whose rows can
 * be deleted, edited or dragged to a new place. getView binds each row, fills device names and
 * rooms from the gate, and records every row view under its position in a ViewContainer. A long
 * press starts a drag through the AdapterListener and marks the row. cacul is then called with a
 * vertical coordinate to move the dragged item as it passes other rows, and endDrag ends the drag.
 * inv holds the dragged index and is -1 while no drag is active.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.ActionItem;
import com.velvono.newsmart.data.DelayAction;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.DeviceAction;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.NotifyAction;
import com.velvono.newsmart.data.ViewContainer;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;

import java.util.List;

public class ActionAdapter extends BaseAdapter {
	private Context context;

    /**
     * Held by reference, so every insert, move and removal here also changes the caller's list.
     */
    private List<ActionItem> lists;
	/**
	 * Source of device names, types and rooms; when null, device actions keep the generic device
	 * name.
	 */
	private GateItem gate = null;

    /**
     * Collects row views by position as getView binds them; cacul reads row locations from it, and
     * the drag methods toggle row visibility through it.
     */
    private ViewContainer manage = new ViewContainer();
    private int inv = -1;
	private AdapterListener listener = null;

    public ActionAdapter(Context context, List<ActionItem> list, GateItem gate) {
        this.context = context;
        this.lists = list;
		this.gate = gate;
    }

	/**
	 * Replaces the item at i when i is a valid index, otherwise appends: with 3 items, i=1
	 * overwrites the second item, while i=-1 or i=5 adds a fourth.
	 */
	public void add(ActionItem item,int i) {
		Logcat.i("add ActionItem i=" + i + " size=" + lists.size());

		if (i < 0 || i >= lists.size() ) {
			i = lists.size();
		} else {
			lists.remove(i);
		}
		lists.add(i, item);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the first NotifyAction found, at the same index; when there is none the loop ends
	 * at size, so the item is appended.
	 */
	public void add(NotifyAction item) {

		int i = 0;
		while (i < lists.size()) {
			if (lists.get(i) instanceof NotifyAction) {
				lists.remove(i);
				break;
			}
			i++;
		}

		Logcat.i("add NotifyAction i=" + i + " item="+item);
		lists.add(i, item);
		notifyDataSetChanged();
	}

    private void remove(ActionItem item) {
		lists.remove(item);
		notifyDataSetChanged();
	}

    /**
     * Moves the dragged item to the row under y and keeps that row hidden; does nothing unless a
     * drag was started.
     */
    public void cacul(int y) {
        if(inv == -1) return;
        int sel = 0;
        boolean ex = true;
        int size = lists.size();

        // Stops at the first row whose recorded location has a second value above y; rows without
        // a location are skipped until a located row has been seen, after which a missing location
        // also ends the scan.
        while(sel < size){
            int[] loc = manage.getLoc(sel);
            if(loc == null){  // no location recorded for this row
                if(!ex) break;
            } else {
                ex = false;
                if(loc[1] > y) break;
            }
            sel ++;
        }

        // Runs at most once, stepping back to the previous row if it has a location, so sel
        // becomes the last row at or below y: rows at 0, 100 and 200 with y=150 stop the scan at 2
        // and step back to 1.
        while(sel > 0 ){
            int[] loc = manage.getLoc(sel - 1);
            if(loc != null) sel --;
            break;
        }

        if (inv != sel){
			Logcat.i("find list view inv:"+inv + " sel:"+sel);
            // After removal the list is one shorter, so sel is clamped to its end before the item
            // is inserted.
            if (inv < size && inv >= 0) {
                ActionItem item = lists.remove(inv);
                if(sel > lists.size()) sel = lists.size();
                lists.add(sel, item);
                notifyDataSetChanged();
            }
            // Shows the old slot again and hides the new one, so the moved item's row stays blank
            // while it is dragged.
            manage.visOne(inv, View.VISIBLE);
            manage.visOne(sel,View.INVISIBLE);
        }

        // The next call compares against where the item now sits.
        inv = sel;
    }

    private void startDrag(int pos){
        inv = pos;
        manage.visOne(inv, View.INVISIBLE);
    }

    /**
     * Shows the dragged row again and clears inv, so later cacul calls do nothing.
     */
    public void endDrag() {
        manage.visOne(inv, View.VISIBLE);
        inv = -1;
    }

    @Override
	public int getCount() {
		if(lists != null) return lists.size();
		return 0;
	}

	@Override
	public ActionItem getItem(int position) {
		if(position < 0 || position >= lists.size()) return null;
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewBean viewBean;

		if (convertView == null) {
			Logcat.v("ActionAdpter getView new pos==>" + position);
			viewBean = new ViewBean();

			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_action, parent, false);

			viewBean.devNameText = convertView.findViewById(
					R.id.devNameText);

			viewBean.devView = convertView.findViewById(R.id.devView);
			viewBean.notifyView = convertView.findViewById(R.id.push_ico);
			viewBean.state = convertView.findViewById(R.id.txt_state);

			viewBean.room = convertView
					.findViewById(R.id.txt_room);

			viewBean.icoDelete =  convertView
					.findViewById(R.id.delete);

			viewBean.icoEdit =  convertView
					.findViewById(R.id.lyt_edit);

			convertView.setTag(viewBean);
		} else {
			viewBean = (ViewBean) convertView.getTag();
		}

		final ActionItem item = lists.get(position);
		String room = "";

		boolean dev_action = (item instanceof DeviceAction);

		// Device actions whose type is still 0 take their name and type from the gate's device,
		// and both are written back into the item, so the lookup repeats only while the type stays
		// 0; with no gate or no matching device the name stays the generic device string and the
		// type becomes 1.
		if(dev_action){
			if(item.getType() == 0){
				String name = context.getString(R.string.device);
				int type = 1;
				if(gate != null){
					DeviceAction deviceAction = (DeviceAction)item;
					DevItem info = gate.getDev(deviceAction.getDeviceId());
					if(info != null){
						name = info.getName();
						type = info.getType();
						int pos = deviceAction.getEndpoint();
						int count = info.getEndLenth();

						// For a device with several endpoints the name gets a state1 label when
						// the action's endpoint is the first one and a state2 label for any later
						// one; an endpoint matching none gets no label.
						if(count > 1){
							for(int ip =0; ip< count; ip ++){
								if(pos != info.getEndpoint(ip))
									continue;

								if(ip == 0){
									name = "["+context.getString(R.string.state1)+"] "+ name;
								}else{
									name = "["+context.getString(R.string.state2)+"] "+ name;
								}
								break;
							}
						}

						deviceAction.setRoom(info.getRoom(context));
					}
				}

				item.setName(name);
				item.setType(type);
			}

			room = ((DeviceAction)item).getRoom();
		}

		viewBean.devNameText.setText(item.getName());

		// Hidden when the room text is empty, as it always is for actions that are not device
		// actions.
		viewBean.room.setVisibility(room.isEmpty() ? View.GONE : View.VISIBLE);
		viewBean.room.setText(room);

		viewBean.devView.setImageLevel(item.getType());

		// Cleared first so a recycled row does not keep the previous item's state text; a device
		// action value other than 0, 1 or 2 leaves it empty.
		viewBean.state.setText("");

		if (item instanceof DelayAction ){
			viewBean.devView.setVisibility(View.VISIBLE);
			viewBean.notifyView.setVisibility(View.GONE);
			viewBean.state.setText(R.string.delay);
		}  else if(dev_action){

			viewBean.devView.setVisibility(View.VISIBLE);
			viewBean.notifyView.setVisibility(View.GONE);
			switch (((DeviceAction)item).getAction()){
				case 0:
					viewBean.state.setText(R.string.close);
					break;
				case 1:
					viewBean.state.setText(R.string.open);
					break;
				case 2:
					viewBean.state.setText(R.string.m_switch);
					break;
			}
		}else if(item instanceof NotifyAction){

			viewBean.devView.setVisibility(View.INVISIBLE);
			viewBean.notifyView.setVisibility(View.VISIBLE);
			viewBean.state.setText(R.string.notify);
		}

		// Listeners are set on every bind because a recycled row may now show another item and
		// position; deletion runs only after the user confirms the dialog.
		viewBean.icoDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HintDialog.showAsk(context,R.string.is_del_action,item.describe(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						remove(item);
					}
				},null);
			}
		});

		viewBean.icoEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HintDialog.showAsk(context,R.string.is_fix_action,item.describe(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Edit is reported with code 0 and the row position.
						if(listener != null) listener.onClickPos(0,position);
					}
				},null);
			}
		});

		final View dragView = convertView;
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Logcat.e("device move onLongClick");
				// The drag starts only when a listener is set; true is returned either way, so the
				// long press is consumed.
				if(listener != null){
					listener.onDragStart(dragView,1);
					startDrag(position);
				}
				return true;
			}
		});

		// Lets cacul find this row's location by its position.
		manage.addOne(convertView,position);
		return convertView;
	}

	public final class ViewBean {
		TextView devNameText;
		ImageView devView, notifyView;
		TextView state, room;
		View icoDelete;
		View icoEdit;
	}

	public void setListener(AdapterListener listener) {
		this.listener = listener;
	}
}
