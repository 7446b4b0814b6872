/*
 * Lists the language names from a string array resource and puts a check mark on the row whose
 * index equals the stored selection. The selection is a plain index, set at construction or by
 * setLng, which refreshes the list, and read back with getLng.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class LanguageAdapter extends BaseAdapter {
	/**
	 * Index of the selected language in names; -1, or any value outside the array, shows no check.
	 */
	private int lng=-1;
	private Context context;
	private String[] names;

	public LanguageAdapter(Context context,int lng) {
		this.context=context;
		names = context.getResources().getStringArray(
				R.array.language_array);
		this.lng=lng;
		Logcat.v("new LanguageAdapter lng="+lng);
	}
	
	/**
	 * The refresh draws the check on the new row and clears it from the old one.
	 */
	public void setLng(int lng){
		this.lng=lng;
		this.notifyDataSetChanged();
	}
	
	public int getLng(){
		Logcat.e("adapter.getLng()="+this.lng);
		return this.lng;
	}
	
	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public String getItem(int position) {
		if(position>=0 && position <names.length){
			return names[position];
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
					R.layout.item_language, parent, false);
			bean.name=(TextView) convertView.findViewById(R.id.name);
			bean.check=(ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(bean);
		} else {
			bean=(ViewBean) convertView.getTag();
		}
		bean.name.setText(names[position]);
		// Every row is rebound on each call, so a recycled view never keeps an old check mark.
		bean.check.setVisibility((position==lng?View.VISIBLE:View.INVISIBLE));
		return convertView;
	}

	public final class ViewBean {
		TextView name;
		ImageView check;
	}

}
