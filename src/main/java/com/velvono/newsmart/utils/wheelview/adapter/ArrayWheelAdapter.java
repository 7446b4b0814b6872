/*
 * Backs a WheelView with a list of items, each shown as a centred TextView one wheel row tall and
 * holding String.valueOf of the item. setData replaces the whole list and notifies observers so
 * the wheel redraws; the list starts empty.
 */
package com.velvono.newsmart.utils.wheelview.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvono.newsmart.utils.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

/** One centred text row per item; the WheelView colours and sizes the rows. */
public class ArrayWheelAdapter<T> extends BaseAdapter {
	private final Context context;
	private List<T> list = new ArrayList<T>();

	public ArrayWheelAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<T> list) {
		// Keeps the caller's list itself; later changes to it appear only after another
		// notifyDataSetChanged.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			// The fixed row height matches WheelView.itemHeight, which the wheel's padding and
			// snapping arithmetic assume for every row.
			tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					WheelView.itemHeight(context)));
		}
		tv.setText(String.valueOf(list.get(position)));
		return tv;
	}
}
