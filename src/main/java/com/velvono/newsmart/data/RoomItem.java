/*
 * Names a room and lists its devices, each identified by a gateway MAC and a device id. It
 * converts to and from JSON shaped as {"name":…,"list":[{"mac":…,"deviceId":…}]}. filter and
 * getRoomByDev match DevItems against the list, and removeDev and addDev edit it. All four lock on
 * the instance; the JSON constructor, toJson and toString do not.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *房间信息
 */
public class RoomItem {
	private class Dev{
		String gateId = "";
		String devId = "";
		public Dev(String gateId, String devId) { 
			this.gateId = gateId;
			this.devId = devId;
		}
		
		public JSONObject toJson() throws Exception{
			JSONObject json = new JSONObject();
			json.put("mac", gateId);
			json.put("deviceId", devId);
			return json;
		}
		
		/**
		 * The gateway id is compared ignoring case, so "AA:BB" matches "aa:bb"; the device id must
		 * match exactly.
		 */
		public boolean equals(String gateId, String devId){
			return 	this.gateId.equalsIgnoreCase(gateId) 
					&& this.devId.equals(devId);
		}

		@Override
		public String toString() {
			return "Dev{" +
					"gateId='" + gateId + '\'' +
					", devId='" + devId + '\'' +
					'}';
		}
	}
	
	private String name = "";
	private List<Dev> devs = new ArrayList<RoomItem.Dev>();
	
	public RoomItem(String name) { 
		this.name = name;
	}

	/**
	 * 从json串中构成
	 * @param json
	 * @throws JSONException
	 */
	public RoomItem(JSONObject json) throws JSONException{
		name = json.getString("name");
		JSONArray lists = json.getJSONArray("list");
		// Each entry needs both mac and deviceId; a missing key throws JSONException and the
		// half-built room is discarded.
		for(int i = 0 ; i< lists.length(); i++){
			JSONObject item = lists.getJSONObject(i);
			String mac = item.getString("mac");
			String devId = item.getString("deviceId");
			devs.add(new Dev(mac, devId));
		}
		Logcat.v("new RoomItem==>" + this);
	}
	
	/**
	 * 转成json数据
	 */
	public JSONObject toJson() throws Exception{
		JSONObject json = new JSONObject();
		json.put("name", name);
		JSONArray arrays = new JSONArray();
		for(int i = 0; i < devs.size(); i++){
			arrays.put(devs.get(i).toJson());
		}
		json.put("list", arrays);
		return json;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 *过滤出房间所在的设备
	 * @param devList 所要过滤的列表
	 * @return 返回所在的设备列表
	 */
	public List<DevItem> filter(List<DevItem> devList){
		synchronized (this) {
			List<DevItem> results = new ArrayList<DevItem>();
			// The result keeps devList order. The break adds each device at most once, even when
			// the room lists it twice.
			for(int i = 0; i < devList.size(); i++){
				DevItem dev = devList.get(i);
				for(int j = 0; j < devs.size(); j++){
					if(devs.get(j).equals(dev.getGateId(), dev.getDeviceId())){
						Logcat.e("filter dev===>" + dev);
						results.add(dev);
						break;
					}
				}
			}
			Logcat.i("after filter devs size===>" + results.size());
			return results;
		}
	}
	
	public String getRoomByDev(DevItem dev){
		synchronized (this) {
			for(int j = 0; j < devs.size(); j++){
				if(devs.get(j).equals(dev.getGateId(), dev.getDeviceId())){
					Logcat.e("getRoomByDev in room: " + name + " dev===>" + dev);
					return name;
				}
			}
			// Returns null, not an empty string, when the device is not in this room.
			return null;
		}
	}
	
	public void removeDev(String gateId, String devId){
		synchronized (this) {
			int j = 0;
			// j advances only when nothing was removed, because remove shifts the next entry into
			// slot j. This way every duplicate entry is removed.
			while(j < devs.size()){
				if(devs.get(j).equals(gateId, devId)){
					Dev rmvDev = devs.remove(j);
					Logcat.e("remove old dev===>" + rmvDev + " in room: " + name);
					continue;
				}
				j++;
			}
		}
	}
	
	public synchronized void addDev(String gateId, String devId){
		// There is no duplicate check, so adding the same pair twice stores two entries; removeDev
		// removes both.
		devs.add(new Dev(gateId, devId));
	}
	

	@Override
	public String toString() {
		return "RoomItem{" +
				"name='" + name + '\'' +
				", devs.size=" + devs.size() +
				'}';
	}
}
