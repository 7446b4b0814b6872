/*
 * Lists families held as JSON objects, showing each family's name, the nickname and phone of its
 * first admin user, and a check mark on the selected family. setSel finds the selection as an
 * index by matching each family's _id against a given id, and it runs from the list constructor
 * and from setList. The constructor that takes a hint view starts with an empty list; setList then
 * shows that hint only while the list is empty.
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
import com.velvono.newsmart.data.UserItem;
import com.velvono.newsmart.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyAdapter extends BaseAdapter {
	private View hint=null;
	/**
	 * Index of the selected family in lists, or -1 when no entry matched.
	 */
	private int sel=-1;
	private Context context;
	List<JSONObject> lists=new ArrayList<JSONObject>();
	
	public FamilyAdapter(Context context,View hint) {
		this.context=context;
		this.hint=hint;
	}
	
	public FamilyAdapter(Context context,List<JSONObject> lists, String id) {
		this.context=context;
		this.lists=lists;
		setSel(id);
	}
	
	/**
	 * Scans every entry, so if several share the id the last match wins. Entries without a string
	 * _id are logged and skipped, and when nothing matches, sel stays -1.
	 */
	private void setSel(String id){
		sel = -1;
		for(int index=0;index<lists.size();index++){
			try {
				if(lists.get(index).getString("_id").equals(id)){
					this.sel = index;
				}
			}catch (Exception e) {
				Logcat.e("set family sel error===\n" + e.toString());
				e.printStackTrace();
			}
		}
		Logcat.i("setSel lists.size()="+lists.size()+" id="+id+" sel="+sel);
	}
	
	public int getSel(){
		return this.sel;
	}
	
	/**
	 * Replaces the list and runs the selection again, since indexes from the old list no longer
	 * apply.
	 */
	public void setList(List<JSONObject> lists, String mainId) {
		this.lists=lists;
		if(hint!=null){
			if(this.lists.isEmpty())
				hint.setVisibility(View.VISIBLE);
			else 
				hint.setVisibility(View.GONE);
		}
		setSel(mainId);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lists!=null ? lists.size():0;
	}

	@Override
	public JSONObject getItem(int position) {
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
		// Both texts default to empty, so a failed parse shows blanks instead of values left from
		// a recycled row.
		String name="",adminName="";
		final ViewBean bean;
		if (convertView == null) {
			bean = new ViewBean();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_family, parent, false);
			bean.name = (TextView) convertView.findViewById(R.id.name);
			bean.admin = (TextView) convertView.findViewById(R.id.admin);
			bean.check = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(bean);
		} else {
			bean = (ViewBean) convertView.getTag();
		}
		JSONObject obj=lists.get(position);
		try {
			name=obj.getString("name");
			JSONArray users=obj.getJSONArray("user");
			// Only the first admin in the user array is shown; a family without an admin leaves
			// the admin text empty.
			for(int x=0;x<users.length();x++){
				UserItem user = new UserItem(users.getJSONObject(x));
				if(user.getIsAdmin()){
					// The admin text is the nickname and the phone joined by one space.
					adminName=user.getNickname(context)+" "+user.getPhone();
					break;
				}
			}
		} catch (Exception e) {
			Logcat.e("parse family json name user error===\n"+ e.toString());
			e.printStackTrace();
		}
		bean.name.setText(name);
		bean.admin.setText(adminName);
		// With sel at -1, no row shows the check.
		bean.check.setVisibility((position==sel?View.VISIBLE:View.INVISIBLE));
		return convertView;
	}

	public final class ViewBean {
		TextView name;
		TextView admin;
		ImageView check;
	}

}
