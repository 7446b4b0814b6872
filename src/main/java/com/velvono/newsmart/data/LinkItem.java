/*
 * Holds one scene condition, made of a device id, an endpoint and a state, plus a display name,
 * room and type that are set after construction. toJson writes only the three identifying values,
 * and isEqual compares items by those same three, so name, room and type never leave the object.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.utils.Logcat;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 场景条件过滤
 */
public class LinkItem implements Serializable{
	private String deviceId = "";
	private String name = "";
	private String room = "";
	private int type = 0;//类型
	private int endpoint = 1;
	private int state = 0;

	public LinkItem(String deviceId, int endpoint, int state){
		this.deviceId= deviceId;
		this.endpoint = endpoint;
		this.state = state;
		Logcat.e("create LinkItem===>" + this);
	}

	/**
	 * 将标识通过json格式传出去
	 */
	public JSONObject toJson() throws Exception {
		JSONObject json = new JSONObject();
		// A condition always goes out with kind 1 and an empty topic. Name, room and type are not
		// sent.
		json.put("kind", 1);
		json.put("topic", "");
		json.put("device_id", deviceId);
		json.put("endpoint", endpoint);
		json.put("state", state);
		return json;
	}
	

	/**
	 * Labels are ignored, so two items for the same device, endpoint and state count as equal even
	 * if their names or rooms differ. item must not be null.
	 */
	public boolean isEqual(LinkItem item){
		return deviceId.equals(item.getDeviceId())
			   && endpoint == item.getEndpoint()
			   && state == item.getState();
	}
	
	public void setName(String name){
		this.name = name;
		Logcat.v("set LinkItem name=" + name  + " deviceId=" + deviceId);
	}
	
	public void setRoom(String room){
		// A null room keeps the previous value, which starts empty. The log line still prints the
		// null that was passed.
		if(null != room){
			this.room = room;
		}
		Logcat.v("set LinkItem room=" + room  + " deviceId=" + deviceId);
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public String getName() {
		return name;
	}

	public String getRoom() {
		return room;
	}

	public int getType() {
		return type;
	}

	public int getEndpoint() {
		return endpoint;
	}

	public int getState() {
		return state;
	}


	@Override
	public String toString() {
		return "LinkItem{" +
				"deviceId=" + deviceId +
				", name='" + name + '\'' +
				", type=" + type +
				", endpoint=" + endpoint +
				", state=" + state +
				'}';
	}
}
