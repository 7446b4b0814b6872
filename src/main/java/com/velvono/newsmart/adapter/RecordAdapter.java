/*
 * Lists a device's recorded files and opens playback when a row is tapped. setList supplies the
 * login handle and the file list. Each row shows the file name and a line built by getInfo from
 * start time, duration and size. A tap starts RecordPlayActivity with the handle and the record in
 * a Bundle.
 */
package com.velvono.newsmart.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.macrovideo.sdk.custom.RecordFileInfo;
import com.macrovideo.sdk.media.LoginHandle;
import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.RecordPlayActivity;
import com.velvono.newsmart.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends BaseAdapter
{
	private LoginHandle deviceParam = null;
	private List<RecordFileInfo> lists = new ArrayList<RecordFileInfo>();
	private Context context;
	
	public RecordAdapter(Context context)
	{
		this.context = context;
	}
	
	/**
	 * A null handle keeps the previous one, and a null list leaves the rows unchanged without a
	 * redraw. A non-null list is held by reference, so clear later empties the caller's list too.
	 */
	public void setList(LoginHandle dp, List<RecordFileInfo> list)
	{
		if (dp != null)
		{
			deviceParam = dp;
		}
		if (list != null)
		{
			this.lists = list;
			notifyDataSetChanged();
		}
	}
	
	public void clear()
	{
		lists.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return lists.size();
	}

	@Override
	public RecordFileInfo getItem(int pos)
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
			view = LayoutInflater.from(context).inflate(R.layout.item_record, parent,false);
			vb.name = (TextView)view.findViewById(R.id.name);
			vb.info = (TextView)view.findViewById(R.id.txt);
			view.setTag(vb);
		}
		else
		{
			vb = (ViewBean)view.getTag();
		}
		
		final RecordFileInfo record = lists.get(pos);
		vb.name.setText(record.getStrFileName());
		vb.info.setText(getInfo(record));
		// Set on every bind, so a recycled row opens the record it now shows; deviceParam is read
		// at click time, so it is the latest handle given to setList.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logcat.v("onClick record=>" + record);
            	Bundle bd = new Bundle();
            	bd.putParcelable("device_param", deviceParam);
            	bd.putParcelable("record", record);
            	context.startActivity(new Intent(context, RecordPlayActivity.class).putExtras(bd));
			}
		});
		return view;
	}
	
	@SuppressLint("DefaultLocale")
	private String getInfo(RecordFileInfo record)
	{
		String start = String.format("%02d:%02d:%02d", record.getuStartHour(), record.getuStartMin(), record.getuStartSec());
		String stime = format(record.getuFileTimeLen(), 60, new String[] {context.getString(R.string.second), context.getString(R.string.minute), context.getString(R.string.hour)});
		String ssize = format(record.getnFileSize(), 1024, new String[] {"B", "KB", "MB", "GB"});
		return String.format(context.getString(R.string.record_file_info), start, stime, ssize);
	}
	
	/**
	 * Multiplies value by mul while len stays at or above the next step, then prints len/value
	 * with two decimals and that step's unit. For 1536 with mul 1024, 1536 is not below 1024, so
	 * value becomes 1024. It is below 1048576, so the loop stops at index 2 and gives 1.50KB. If
	 * the loop never breaks, index ends at level.length and the last unit is used. A len below
	 * mul, including 0, keeps value 1 and the first unit.
	 */
	@SuppressLint("DefaultLocale")
	private String format(int len, int mul, String[] level)
	{
		int value = 1;
		int index = 1;
		
		for (index = 1; index < level.length; index++)
		{
			int v = value * mul;
			if (len < v)
			{
				break;
			}
			value = v;
		}
		return String.format("%.2f%s", (float)len / (float)value, level[index - 1]);
	}

    public final class ViewBean
    {
    	TextView name;
        TextView info;
    }
}
