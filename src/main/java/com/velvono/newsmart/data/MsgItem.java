/*
 * Parses a family message from JSON and renders its texts from string resources. Type 1 selects
 * the invite resources and type 2 the apply resources. Any other type yields empty text, no title,
 * and the blue color.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgItem implements Serializable {
	private String _id = "";
	private int type = 0;
	private String family = "";
	private String phone = "";
	private String nick = "";

	/**
	 * _id, family, type, from.phone and from.nickname are all required; a missing key throws
	 * JSONException and no item is built.
	 */
	public MsgItem(JSONObject json) throws JSONException{
		_id = json.getString("_id");
		family = json.getString("family");
		type = json.getInt("type");
		JSONObject fromJson = json.getJSONObject("from");
		phone = fromJson.getString("phone");
		nick = fromJson.getString("nickname");
		Logcat.v("new MsgItem==>" + this);
	}

	public String get_id(){
		return _id;
	}

	public String getMsg(){
		switch (type) {
		case 1:
			// The argument order (nick, phone, family) must match the placeholders in the
			// invite_msg resource.
			return String.format(ResUtil.getString(R.string.invite_msg), nick, phone, family);
		case 2:
			return String.format(ResUtil.getString(R.string.apply_msg), nick, phone);
		default:
			return "";
		}
	}

	public String describe(boolean success){
		if(success){
			switch (type) {
			case 1:
				return String.format(ResUtil.getString(R.string.agree_invite), family);
			case 2:
				return String.format(ResUtil.getString(R.string.agree_apply), nick);
			default:
				return "";
			}
		}else{
			switch (type) {
			case 1:
				// The refuse strings take no arguments, but they still pass through String.format,
				// so a literal % in them would need escaping.
				return String.format(ResUtil.getString(R.string.refuse_invite));
			case 2:
				return String.format(ResUtil.getString(R.string.refuse_apply));
			default:
				return "";
			}
		}
	}

	public String getTitle(){
		switch (type) {
		case 1:
			return ResUtil.getString(R.string.invite_title);
		case 2:
			return ResUtil.getString(R.string.apply_title);
		default:
			return "";
		}
	}

	/**
	 * Returns a color resource id, not a resolved color. Every type other than 1 gets cpb_blue.
	 */
	public int getColor(){
		if(1 == type){
			return R.color.txt_green;
		}else{
			return R.color.cpb_blue;
		}
	}

	@Override
	public String toString() {
		return "MsgItem{" +
				"_id='" + _id + '\'' +
				", type=" + type +
				", family='" + family + '\'' +
				", phone='" + phone + '\'' +
				", nick='" + nick + '\'' +
				'}';
	}

}
