/*
 * Feeds a swipe-menu list with gateways, showing each gateway's name and id. When the adapter is
 * built with a hint view, setList shows that view only while the list is empty; the constructor
 * that takes a list sets it without touching any hint.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.utils.swipemenulistview.BaseSwipListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GatewayAdapter extends BaseSwipListAdapter {
	private View hint = null;
	private Context context;
	List<GateItem> lists = new ArrayList<GateItem>();
	
	public GatewayAdapter(Context context,View hint) {
		this.context=context;
		this.hint=hint;
	}

	public GatewayAdapter(Context context,List<GateItem> lists) {
		this.context=context;
		this.lists=lists;
	}

	/**
	 * Replaces the list reference and toggles the hint; the hint is left alone when the adapter
	 * was created without one.
	 */
	public void setList(List<GateItem> lists) {
		this.lists=lists;
		if(hint!=null){
			if(this.lists.isEmpty())
				hint.setVisibility(View.VISIBLE);
			else 
				hint.setVisibility(View.GONE);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lists!=null ? lists.size():0;
	}

	@Override
	public GateItem getItem(int position) {
		// Out-of-range positions return null.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewBean bean;

		if (convertView == null) {
			bean = new ViewBean();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_gateway, parent, false);
			bean.name=(TextView) convertView.findViewById(R.id.name);
			bean.devId=(TextView) convertView.findViewById(R.id.devId);
			convertView.setTag(bean);
		} else {
			bean=(ViewBean) convertView.getTag();
		}
		// getView reads lists directly, so the position must lie within the current list.
		GateItem gate = lists.get(position);
		bean.name.setText(gate.getName());
		bean.devId.setText(gate.getGateId());
		return convertView;
	}

	public final class ViewBean {
		TextView name;
		TextView devId;
	}

}
