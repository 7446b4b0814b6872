/*
 * Shows rooms as a single-choice list in which only the selected row shows its check mark. setSel
 * stores the chosen position and redraws, and getRoom returns the room at that position.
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
import com.velvono.newsmart.data.RoomItem;
import com.velvono.newsmart.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

public class RoomSelAdapter extends BaseAdapter
{
	/**
	 * Starts at 0, so the first room counts as selected until setSel is called. setSel does no
	 * range check; an out-of-range value shows no check on any row and makes getRoom return null.
	 */
	private int sel = 0;
	private List<RoomItem> rooms = new ArrayList<RoomItem>();
	private Context context;
	
	public RoomSelAdapter(Context context, List<RoomItem> rooms)
	{
		this.context = context;
		this.rooms = rooms;
	}
	
	public void setSel(final int pos)
	{
		Logcat.e("setSel===>" + pos);
		sel = pos;
		notifyDataSetChanged();
	}

	public RoomItem getRoom()
	{
		if ((sel >= 0) && (sel < rooms.size()))
		{
			return rooms.get(sel);
		}
		return null;
	}
	
	@Override
	public int getCount()
	{
		return rooms.size();
	}

	@Override
	public RoomItem getItem(int pos)
	{
		return ((pos >= 0) && (pos < rooms.size())) ?	rooms.get(pos) : null;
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
			view = LayoutInflater.from(context).inflate(R.layout.item_room_sel, parent,false);
			vb.name = (TextView)view.findViewById(R.id.name);
			vb.check = (ImageView)view.findViewById(R.id.check);
			view.setTag(vb);
		}
		else
		{
			vb = (ViewBean)view.getTag();
		}

		RoomItem room = rooms.get(pos);
		vb.name.setText(room.getName());
		// INVISIBLE rather than GONE keeps the check mark's space, so names stay aligned whether
		// or not a row is selected.
		vb.check.setVisibility(((pos == sel) ? View.VISIBLE : View.INVISIBLE));
		
		return view;
	}

    public final class ViewBean
    {
    	 TextView name;
    	 ImageView check;
    }
}
