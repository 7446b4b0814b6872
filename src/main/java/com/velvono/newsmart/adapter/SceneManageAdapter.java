/*
 * Shows the user's scenes in a swipe list and turns each row's delete, enable and show buttons
 * into gateway commands sent through CnetMqtt. getView binds a row and attaches listeners that
 * capture that row's SceneItem. Each listener checks admin rights and asks for confirmation before
 * sending anything. The shared dialog field acts as an in-flight flag: a command is sent only
 * while it is null. The handler hdr clears it and reports the outcome. Edit needs no confirmation
 * and opens SceneActivity with the scene.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.SceneActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.SceneItem;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.swipemenulistview.BaseSwipListAdapter;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;

import java.util.ArrayList;
import java.util.List;

public class SceneManageAdapter extends BaseSwipListAdapter{
	private Context context;
	private View hint = null;
	List<SceneItem> lists = new ArrayList<SceneItem>();
	private LoadDialog dialog = null;
	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that constructs the
	 * adapter. Only what == 101 is acted on, and only while a load dialog is open. A positive arg1
	 * is shown as a toast string resource. Any other value shows the error hint, with msg.obj as
	 * the detail text. Setting dialog back to null lets the next request be sent.
	 */
	private Handler hdr = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 101){
				// Resets the shared client's status and drops any queued 101 messages, so a
				// duplicate reply cannot close a later request's dialog.
				CnetMqtt.getInstance(context).clearStatus();
                hdr.removeMessages(101);
		        if (dialog != null) {
					dialog.closeDialog();
					dialog = null;
					if(msg.arg1 > 0)
						HintDialog.showToast(context, msg.arg1, null);
					else
						HintDialog.showHint(context, R.string.link_opt_error, (String) msg.obj);
				}                      
			}
		}		
	};
	public SceneManageAdapter(Context context, View hint, List<SceneItem> lists){
		this.context = context;
		this.hint = hint;
		setList(lists);
	}
	/**
	 * Replaces the backing list and, when a hint view was given, shows it only while the list is
	 * empty. notifyDataSetChanged then redraws the rows from the new list.
	 */
	public void setList(List<SceneItem> lists){
		this.lists = lists;
		if(hint != null)
			if(this.lists.isEmpty())
				hint.setVisibility(View.VISIBLE);
			else
				hint.setVisibility(View.GONE);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lists == null ? 0:lists.size();
	}

	@Override
	public SceneItem getItem(int position) {
		return position < 0 || position >= lists.size() ? null : lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * View holder stored as the row's tag, so recycled rows skip repeated findViewById lookups.
	 */
	public final class ViewBean{
		ImageView img;
		TextView name;
		View delete;
		View edit;
		View enable;
		View show;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewBean holder;
		// convertView is null only for a row that has not been inflated yet. Otherwise the holder
		// is reused from the tag.
		if(convertView == null){
			holder = new ViewBean();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_manage, parent, false);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.delete = convertView.findViewById(R.id.delete);
            holder.edit = convertView.findViewById(R.id.edit);
            holder.enable = convertView.findViewById(R.id.enable);
            holder.show = convertView.findViewById(R.id.show);
            convertView.setTag(holder);
		}else{
			holder = (ViewBean) convertView.getTag();
		}
		// Keeps the row itself from taking clicks, so input reaches the child buttons.
		convertView.setClickable(false);
		final SceneItem scene = lists.get(position);
		holder.name.setText(scene.getName());
		// The scene type picks the image level in the row's level-list drawable.
		holder.img.setImageLevel(scene.getType());
		holder.enable.setSelected(scene.isEnable());
		holder.show.setSelected(scene.isShow());
		
		// Listeners are reattached on every bind, so a recycled row always acts on the scene now
		// at its position, not on an earlier one.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final GateContainer gateC = GateContainer.getInstance(context);
				if(!gateC.getIsAdmin()){
					HintDialog.showHint(context, R.string.not_admin, null);
					return;
				}
				HintDialog.showAsk(context, R.string.is_del_scene, scene.getName(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If a previous request is still waiting for its reply, the confirmation
						// does nothing.
						if(SceneManageAdapter.this.dialog == null){
							SceneManageAdapter.this.dialog = new LoadDialog(context, R.string.deleting);
							CnetMqtt.getInstance(context).sendMSG(hdr, 4, gateC.getGateName(scene.getGateId()), scene.getTopic(), scene.deleteCmd(), 10);
						}
					}
				}, null);
			}
		});
		holder.edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, SceneActivity.class);
				it.putExtra("scene", scene);
				context.startActivity(it);
			}
		});
		holder.enable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final GateContainer gateC = GateContainer.getInstance(context);
				if(!gateC.getIsAdmin()){
					HintDialog.showHint(context, R.string.not_admin, null);
					hdr.sendEmptyMessage(0);
					return;
				}
				// The target state is the opposite of what the button now shows. For example, a
				// selected (enabled) button asks to disable.
				final boolean action = !holder.enable.isSelected();
				int title = action ? R.string.is_enable_scene : R.string.is_unable_scene; 
				HintDialog.showAsk(context, title, scene.getName(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The scene is set to the requested value only long enough to build
						// updateCmd, then restored. The command carries the new value, while the
						// in-memory item keeps its old one.
						boolean enable = scene.isEnable();
						Logcat.i("enable action="+action+" origin: enable="+enable);
						scene.setEnable(action);
						if(SceneManageAdapter.this.dialog == null){
							SceneManageAdapter.this.dialog = new LoadDialog(context, R.string.saving_set);
							CnetMqtt.getInstance(context).sendMSG(hdr, 3, gateC.getGateName(scene.getGateId()), scene.getTopic(), scene.updateCmd(), 10);
						}
						scene.setEnable(enable);
					}
				}, null);
			}
		});
		holder.show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final GateContainer gateC = GateContainer.getInstance(context);
				if(!gateC.getIsAdmin()){
					HintDialog.showHint(context, R.string.not_admin, null);
					hdr.sendEmptyMessage(0);
					return;
				}
				final boolean action = !holder.show.isSelected();
				int title = action ? R.string.is_show_scene : R.string.is_hide_scene; 
				HintDialog.showAsk(context, title, scene.getName(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same set, build and restore sequence as the enable toggle, applied to
						// the show flag.
						boolean show = scene.isShow();
						Logcat.i("show action="+action+" origin: show="+show);
						scene.setShow(action);
						if(SceneManageAdapter.this.dialog == null){
							SceneManageAdapter.this.dialog = new LoadDialog(context, R.string.saving_set);
							CnetMqtt.getInstance(context).sendMSG(hdr, 3, gateC.getGateName(scene.getGateId()), scene.getTopic(), scene.updateCmd(), 10);
						}
						scene.setShow(show);
					}
				}, null);
			}
		});

		return convertView;
	}

}
