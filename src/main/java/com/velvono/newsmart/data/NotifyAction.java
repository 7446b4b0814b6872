/*
 * Scene action that carries a notification message, stored as the inherited name. toJson extends
 * the base JSON with kind 2 and the text under "msg". isEqual matches only other NotifyActions
 * with identical text.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;

import org.json.JSONObject;

public class NotifyAction extends ActionItem {
	
	public NotifyAction(String message){
		super();
		setName(message);
		Logcat.i("======get NotifyAction===>" + this);
	}

	@Override
	public String describe(){
		return String.format(ResUtil.getString(R.string.desc_notify), getName());
	}
	
	@Override
	public JSONObject toJson() throws Exception {
		JSONObject json = super.toJson();
		json.put("kind", 2);
		json.put("msg", getName());
		return json;
	}
	
	@Override
	public boolean isEqual(ActionItem other) {
		return (other instanceof NotifyAction) && 
				getName().equals(other.getName());
	}
}
