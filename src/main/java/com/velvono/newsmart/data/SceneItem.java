/*
 * Model of one scene: id, type, name, LinkItem conditions, ActionItem actions, an optional daily
 * time window, and show and enable flags, tied to a gateway id and topic. updateCmd serializes the
 * whole scene as scene_update JSON, while deleteCmd and control send only the id inside
 * scene_delete or scene_control. setTime fills four ints from HHMM strings, with -1 meaning no
 * window. checkTime decides whether getTime shows the window and whether updateCmd sends it.
 * sceneCheck caps actions at 20 and conditions at 10.
 */
package com.velvono.newsmart.data;

import android.content.Context;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 场景信息
 */
public class SceneItem implements Serializable {
	private int sceneId = 0;// 场景ID
	private int type = 0;// 场景类型
	private String name = "";// 场景名
	private List<LinkItem> links = new ArrayList<LinkItem>();
	private List<ActionItem> actions = new ArrayList<ActionItem>();
	/**
	 * -1 in these four fields means no time window; checkTime rejects negatives, so such a scene
	 * sends no "time" object.
	 */
	private int startHour = -1;
	private int startMin = -1;
	private int endHour = -1;
	private int endMin = -1;
	private boolean show = true;
	private boolean enable = true;
	private String gateId = "";
	private String topic = "";

	public SceneItem(int sId, int type, String sceneName, String gateId, String topic){
		sceneId = sId;
		this.type = type;
		name = sceneName;
		this.gateId = gateId;
		this.topic = topic;
		Logcat.e("create SceneItem===>" + this);
	}

	public void setTime(String start_time, String end_time){
		Logcat.v("setTime start=" + start_time + " end=" + end_time);
		try {
			// The strings are read as HHMM integers: "0730" gives 730, so 7 and 30. A null or
			// non-numeric string throws and resets all four fields to -1. Out-of-range input such
			// as "2599" is stored as 25 and 99 and is later rejected by checkTime.
			int time = Integer.valueOf(start_time); 
			startHour = time / 100;
			startMin = time % 100;
			int endtime = Integer.valueOf(end_time);
			endHour = endtime / 100;
			endMin = endtime % 100;
		} catch (Exception e) {
			Logcat.e("setTime error==>\n" + e.toString());
			e.printStackTrace();
			startHour = -1;
			startMin = -1;
			endHour = -1;
			endMin = -1;
		}
	}

	public String getTime(Context mContext){
		Logcat.v("getTime startHour=" + startHour + " startMin=" + startMin + 
				"<===>endHour=" + endHour + " endMin=" + endMin);
		if(checkTime(startHour, startMin, endHour, endMin)){
			String start = String.format("%02d:%02d", startHour, startMin);
			String end = String.format("%02d:%02d", endHour, endMin);
			// Hours are compared first, then minutes. time_sec1 is used when the start is earlier
			// than the end, and time_sec2 when the start is later (for example 22:00 to 06:00).
			// checkTime rejects equal times, so null comes only from an invalid window.
			if(startHour < endHour){
				return String.format(mContext.getString(R.string.time_sec1), start, end);
			}else if(startHour > endHour){
				return String.format(mContext.getString(R.string.time_sec2), start, end);
			}else if(startMin < endMin){
				return String.format(mContext.getString(R.string.time_sec1), start, end);
			}else if(startMin > endMin){
				return String.format(mContext.getString(R.string.time_sec2), start, end);
			}
		}
		return null;
	}


	public int getStartHour(){
		return startHour;
	}

	public int getStartMin(){
		return startMin;
	}

	public int getEndHour(){
		return endHour;
	}

	public int getEndMin(){
		return endMin;
	}


	public void setLinks(List<LinkItem> links){
		// A null list is ignored and the current list is kept. A non-null list is stored by
		// reference, so the caller's later changes show up here.
		if(null == links){
			return ;
		}
		Logcat.e("===>setLinks size=" + links.size());
		this.links = links;
	}

	public List<LinkItem> getLinks(){
		return links;
	}

	public void setActions(List<ActionItem> actions){
		if(null == actions){
			return ;
		}
		Logcat.e("===>setActions size=" + actions.size());
		this.actions = actions;
	}

	public List<ActionItem> getActions(){
		return actions;
	}

	/**
	 * 是否可配置
	 */
	public boolean isConfig(){
		for(int i = 0; i < actions.size(); i++){
			ActionItem action = actions.get(i);
			// An empty list, or one with only other ActionItem kinds, gives false.
			if(action instanceof DeviceAction || action instanceof NotifyAction ){
				return true;
			}
		}
		return false;
	}

	/**
	 * 场景检查
	 * @return 提示字符串id，0表示成功
	 */
	public int sceneCheck(){
		// Actions are checked first, so if both limits are exceeded only the action message is
		// returned. 21 actions trigger it; exactly 20 actions and 10 conditions pass.
		if(actions.size() > 20){
			return R.string.scene_actions_limit;
		}else if(links.size() > 10){
			return R.string.scene_conditions_limit;
		}
		return 0;
	}

	public boolean hasNotify(){
		for(int i = 0; i < actions.size(); i++){
			if(actions.get(i) instanceof NotifyAction){
				return true;
			}
		}
		return false;
	}


	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getSceneId() {
		return sceneId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGateId() {
		return gateId;
	}

	public String getTopic() {
		return topic;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		return "SceneItem{" +
				"sceneId=" + sceneId +
				", type=" + type +
				", name='" + name + '\'' +
				", enable=" + enable +
				", show=" + show +
				", gateId='" + gateId + '\'' +
				", topic='" + topic + '\'' +
				", links=" + links.size() +
				", actions=" + actions.size() +
				'}';
	}

	/**
	 * 场景设置串
	 * @return 指令串，出错时为null
	 */
	public String updateCmd(){
		try {
			JSONObject scene = new JSONObject();
			scene.put("scene_id", sceneId);
			scene.put("scene_type", type);
			scene.put("scene_name", name);
			// Booleans are sent as 1 and 0.
			scene.put("scene_enable", enable?1:0);
			scene.put("scene_show", show?1:0);

			if(checkTime(startHour, startMin, endHour, endMin)){
				JSONObject timeObj = new JSONObject();
				// Produces the same HHMM form setTime parses; hour 7 and minute 5 become "0705".
				timeObj.put("start_time",String.format("%02d%02d",startHour, startMin));
				timeObj.put("end_time", String.format("%02d%02d",endHour, endMin));
				scene.put("time", timeObj);
			}

			JSONArray conditions = new JSONArray();
			for(int i = 0; i < links.size(); i++){
				// If any LinkItem or ActionItem toJson throws, the whole command is abandoned and
				// null is returned.
				conditions.put(links.get(i).toJson());
			}
			scene.put("condition", conditions);


			JSONArray actionArray = new JSONArray();
			for(int i = 0; i < actions.size(); i++){
				actionArray.put(actions.get(i).toJson());
			}
			scene.put("result", actionArray);

			JSONObject json = new JSONObject();
			json.put("scene_update", scene);
			return json.toString();

		} catch (Exception e) {
			Logcat.e("new scene_update json error====>\n" + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	public String deleteCmd(){
		try {
			JSONObject scene = new JSONObject();
			scene.put("scene_id", sceneId);
			JSONObject json = new JSONObject();
			json.put("scene_delete",scene);
			return json.toString();
		} catch (Exception e) {
			Logcat.e("new scene_delete json error====>\n" + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	public String control(){
		try {
			JSONObject scene = new JSONObject();
			scene.put("scene_id", sceneId);
			JSONObject json = new JSONObject();
			json.put("scene_control",scene);
			return json.toString();
		} catch (Exception e) {
			Logcat.e("new scene_control json error====>\n" + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Valid hours are 0–23 and minutes 0–59. Equal start and end are rejected as an empty window,
	 * while crossing midnight is allowed: 23:00–01:00 passes and 08:00–08:00 fails.
	 */
	public static boolean checkTime(int startHour, int startMin,int endHour, int endMin){
		if(startHour < 0 || startHour >= 24){
			return false;
		}else if(startMin < 0|| startMin >= 60){
			return false;
		}else if(endHour < 0 || endHour >= 24){
			return false;
		}else if(endMin < 0 || endMin >= 60){
			return false;
		}else if(startHour == endHour && startMin == endMin){
			return false;
		}
		return true;
	}
}
