/*
 * Lists the fixed scene types from the scene_array string resource, each with a matching tip from
 * scene_tip_array. Rows are bound through a view holder, and a row's position selects both its
 * strings and its image level.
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

public class SceneSelectAdapter extends BaseAdapter {
	private Context context;
	private String[] names; 
	private String[] tips; 
	public SceneSelectAdapter(Context context){
		this.context = context;
		// names and tips are parallel arrays. getView reads tips at each name's position, so tips
		// needs at least as many entries as names.
		names = context.getResources().getStringArray(R.array.scene_array);
		tips = context.getResources().getStringArray(R.array.scene_tip_array);
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public String getItem(int position) {
		return position < 0 || position >= names.length ? null:names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewBean holder;
		if(convertView == null){
			holder = new ViewBean();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_type, parent, false);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.tip = (TextView) convertView.findViewById(R.id.tip);
            convertView.setTag(holder);
		}else{
			holder = (ViewBean) convertView.getTag();
		}
		// Row position doubles as the drawable level, so the order of the icons has to match the
		// order of scene_array.
		holder.img.setImageLevel(position);
		holder.name.setText(names[position]);
		holder.tip.setText(tips[position]);
		return convertView;
	}
	
	public final class ViewBean{
		ImageView img;
		TextView name;
		TextView tip;
	}

}
