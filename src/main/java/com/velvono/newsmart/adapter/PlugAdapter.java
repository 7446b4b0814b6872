/*
 * Feeds a list view with plug rows and an update button, keeping at most one plug (the first of
 * the list passed in) plus a parallel updated array of the same length. An outside caller marks a
 * row done through refresh. After that, getView shows the row's button as updated and disabled.
 * Until then, a click goes to the registered AdapterListener with the button id and row position.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.PlugItem;
import com.velvono.newsmart.utils.AdapterListener;

import java.util.ArrayList;
import java.util.List;

public class PlugAdapter extends BaseAdapter
{
	private List<PlugItem> lists = new ArrayList<PlugItem>();
	/**
	 * One flag per entry in lists, indexed the same way and sized once in the constructor, which
	 * is why refresh bounds-checks against it.
	 */
	private boolean[] updated = null;
	private Context context;
	private AdapterListener listener = null;
	
	public PlugAdapter(Context context, List<PlugItem> plugs)
	{
		this.context = context;
		if ((plugs != null) && (plugs.size() > 0))
		{
			lists.add(plugs.get(0));
		}
		updated = new boolean[lists.size()];
		for (int i = 0; i < updated.length; i++)
		{
			updated[i] = false;
		}
	}
	
	/**
	 * Marks row pos as updated, redraws and returns that plug; a pos outside 0..updated.length-1
	 * changes nothing and returns null.
	 */
	public PlugItem refresh(int pos)
	{
		PlugItem item = null;
		if ((pos >= 0) && (pos < updated.length))
		{
			updated[pos] = true;
			item = lists.get(pos);
			notifyDataSetChanged();
		}
		return item;
	}
	
	@Override
	public int getCount()
	{
		return (lists != null) ? lists.size() : 0;
	}

	@Override
	public PlugItem getItem(int pos)
	{
		return ((pos >= 0) && (pos < lists.size())) ?	lists.get(pos) : null;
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
			view = LayoutInflater.from(context).inflate(R.layout.item_plug, parent,false);
			vb.name = (TextView)view.findViewById(R.id.txt_name);
			vb.update = (Button)view.findViewById(R.id.btn_update);
			vb.ver = (TextView)view.findViewById(R.id.txt_ver);
			vb.boot = (TextView)view.findViewById(R.id.txt_boot);
			vb.reset = (TextView)view.findViewById(R.id.txt_reset);
			vb.content = (TextView)view.findViewById(R.id.txt_content);
			view.setTag(vb);
		}
		else
		{
			vb = (ViewBean)view.getTag();
		}
		
		PlugItem plug = lists.get(pos);
		vb.name.setText(plug.getNick());
		vb.ver.setText(plug.getVer());
		// The boot and reset labels show only when the value is exactly 1; any other value hides
		// them and frees their space.
		vb.boot.setVisibility((plug.getBoot() == 1) ? View.VISIBLE : View.GONE);
		vb.reset.setVisibility((plug.getReset() == 1) ? View.VISIBLE : View.GONE);
		vb.content.setText(plug.getContent());
		
		// Both branches set text, enabled state and click listener, so a recycled row view never
		// keeps the button state of the plug it showed before.
		if (updated[pos])
		{
			vb.update.setText(R.string.updated);
			vb.update.setEnabled(false);
			vb.update.setOnClickListener(null);
		}
		else
		{
			vb.update.setText(R.string.update);
			vb.update.setEnabled(true);
			vb.update.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						listener.onClickPos(v.getId(), pos);
					}
				}
			});
		}
		
		return view;
	}
	
	public void setListener(AdapterListener listener)
	{
		this.listener = listener;
	}
	
    public final class ViewBean
    {
    	 TextView name;
    	 TextView ver;
    	 TextView boot;
    	 TextView reset;
    	 TextView content;
         Button update;
    }
}
