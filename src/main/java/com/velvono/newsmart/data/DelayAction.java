/*
 * Action that waits for a number of seconds within a scene. It keeps the total seconds and uses
 * the name as hh:mm:ss text for display. It is written to JSON with kind 0.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;

import org.json.JSONObject;

public class DelayAction extends ActionItem {
	private int time = 0;
	/**
	 * Splits the seconds into hours, minutes and seconds for the name. For example, 3725 gives
	 * 01:02:05.
	 */
	public DelayAction(int sec){
		time = sec;
		int h,m,s;
		h = time / 3600;
		m = (time % 3600) / 60;
		s = (time % 3600) % 60;
		setName(String.format("%02d:%02d:%02d", h,m,s));
		Logcat.i("======get DelayAction===>" + this.toString());
	}
	/**
	 * The name is built from the arguments as given. Only time combines them, so 0, 90, 0 gives a
	 * time of 5400.
	 */
	public DelayAction(int h, int m, int s){
		time = h * 3600 + m * 60 + s;
		setName(String.format("%02d:%02d:%02d", h,m,s));
		Logcat.i("======create DelayAction===>" + this.toString());
	}
	public int getTime() {
		return time;
	}

	@Override
	public String describe() {
		String fmt = ResUtil.getString(R.string.desc_delay);
		return String.format(fmt, getName());
	}
	
	@Override
	public JSONObject toJson() throws Exception{
	    JSONObject obj = super.toJson();
	    obj.put("kind", 0);
	    obj.put("delay_time", time);
	    return obj;
	}

	@Override
	public boolean isEqual(ActionItem action) {
		if(action instanceof DelayAction)
			return time == ((DelayAction)action).getTime();
		return false;
	}
	
	@Override
	public String toString() {
		return super.toString() + " delaytime=" + time;
	}

}
