/*
 * Backs a swipe-menu list of rooms, one name per row. Built with a hint view, setList shows that
 * hint only while the room list is empty. The other constructor has no hint, so setList there just
 * swaps the list and redraws.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.RoomItem;
import com.velvono.newsmart.utils.swipemenulistview.BaseSwipListAdapter;

import java.util.ArrayList;
import java.util.List;

public class RoomAdapter extends BaseSwipListAdapter
{
	private View hint = null;
	List<RoomItem> lists = new ArrayList<RoomItem>();
	private Context context;
	
	public RoomAdapter(Context context, View hint)
	{
		this.context = context;
		this.hint = hint;
	}
	
	public RoomAdapter(Context context, List<RoomItem> rooms)
	{
		this.context = context;
		this.lists = rooms;
	}
	
	public void setList(List<RoomItem> rooms)
	{
		lists = rooms;
		if (hint != null)
		{
			if (lists.isEmpty())
			{
				hint.setVisibility(View.VISIBLE);
			}
			else
			{
				hint.setVisibility(View.GONE);
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// Guards against a null list, which the list constructor stores as given.
		return (lists != null) ? lists.size() : 0;
	}

	@Override
	public RoomItem getItem(int pos)
	{
		return ((pos >= 0) && (pos < lists.size())) ? lists.get(pos) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent)
	{
		ViewBean vb;
		if (view == null)
		{
			vb = new ViewBean();
			view = LayoutInflater.from(context).inflate(R.layout.item_room, parent,false);
			vb.name = (TextView)view.findViewById(R.id.name);
			view.setTag(vb);
		}
		else
		{
			vb = (ViewBean)view.getTag();
		}

		RoomItem room = lists.get(pos);
		vb.name.setText(room.getName());
		
		return view;
	}
	
    public final class ViewBean
    {
    	 TextView name;
    }
}
