/*
 * Lists UPnP devices by friendly name and falls back to a single placeholder row, inflated from
 * the search layout, when the list is empty. The view type depends only on whether the list is
 * empty, so all rows share one type at any moment, and getView picks the layout from that type.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;

public class DlnaAdapter extends BaseAdapter{
	private final int VIEW_TYPE_COUNT = 2;
	private final int VIEW_TYPE_EMPTY = 0;
	private final int VIEW_TYPE_CONTENT = 1;
	private Context context=null;
	List<Device> lists=new ArrayList<Device>();
	
	public DlnaAdapter(Context context,List<Device> lists){
		this.context=context;
		// The constructor stores the list without a refresh; setList is the path that notifies the
		// view.
		this.lists=lists;	  
	}
	
	public void setList(List<Device> lists){
		Logcat.v("DlnaAdapter setList==>"+lists.size());
		this.lists=lists;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount(){
		// An empty list still reports one row so that the placeholder is shown.
		return (lists.size()==0)?1:lists.size();
	}
	
	@Override
	public Device getItem(int position){
		// The placeholder row returns null.
		return (position>=0 && position<lists.size())?lists.get(position):null;
	}
	
	@Override
	public long getItemId(int position){
	  return position;
	}
	
	@Override
	public int getViewTypeCount(){
	  return VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position){
		return (lists.size()==0)?VIEW_TYPE_EMPTY:VIEW_TYPE_CONTENT;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = this.getItemViewType(position);
		switch(viewType){
		case VIEW_TYPE_EMPTY:
			// The placeholder has no view holder, so a recycled placeholder view is returned
			// unchanged.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
			}
			break;
		case VIEW_TYPE_CONTENT:
			final ViewBean bean;
			if (convertView == null) {
				bean = new ViewBean();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_dlna, parent, false);
				bean.name=(TextView) convertView.findViewById(R.id.name);
				convertView.setTag(bean);
			} else {
				bean=(ViewBean) convertView.getTag();
			}
			Device device = lists.get(position);
			bean.name.setText(device.getFriendlyName());
			break;
		}
		return convertView;
	}

	public final class ViewBean {
		TextView name;
	}
}
