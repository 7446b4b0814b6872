/*
 * Plugin record parsed from a JSON object, exposing its name, nickname, version, description text
 * and reset and boot values. update turns the download url, md5, version, name and install command
 * into a route_control_update command string. _id and type are read but only appear in toString.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.utils.Logcat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件信息
 */
public class PlugItem {
	private String _id = "";
	private String name = "";
	private String nick = "";
	private int type = 1;

	private String ver = "";
	private String content = "";
	private String md5 = "";
	private int reset = 0;
	private int boot = 0;
	private String url = "";
	private String install_cmd = "";


	/**
	 * 从json串中构成
	 * @param json
	 * @throws JSONException
	 */
	public PlugItem(JSONObject json) throws JSONException{
		// Every key except install_cmd is required; a missing one throws JSONException out of the
		// constructor. install_cmd stays empty when absent.
		_id = json.getString("_id");
		name = json.getString("name");
		nick = json.getString("nickname");
		type = json.getInt("type");
		ver = json.getString("version");
		content = json.getString("content");
		md5 = json.getString("md5");
		reset = json.getInt("reset");
		boot = json.getInt("boot");
		url = json.getString("url");
		if(json.has("install_cmd")){
			install_cmd = json.getString("install_cmd");
		}

		Logcat.v("new PlugItem==>" + this);
	}


	public String getName() {
		return name;
	}

	public String getNick(){
		return nick;
	}

	public String getVer() {
		return ver;
	}

	public String getContent(){
		return content;
	}

	public int getReset(){
		return reset;
	}

	public int getBoot(){
		return boot;
	}
	/**
	 * 插件更新指令
	 * @return 指令串，出错时为null
	 */
	public String update(){
		try {
			JSONObject md5Obj = new JSONObject();
			md5Obj.put("url", url);
			md5Obj.put("md5", md5);
			md5Obj.put("version", ver);
			md5Obj.put("name", name);
			// install_cmd is sent even when it is empty.
			md5Obj.put("install_cmd", install_cmd);

			JSONObject json = new JSONObject(); 
			json.put("route_control_update", md5Obj);
			// The result has the shape
			// {"route_control_update":{"url":…,"md5":…,"version":…,"name":…,"install_cmd":…}}; key
			// order in the string is not fixed.
			return json.toString();
		} catch (Exception e) {
			Logcat.e("new route_control_update json error====>\n" + e.toString());
			e.printStackTrace();
		}
		// null signals that the JSON could not be built, so callers must check for it.
		return null;
	}


	@Override
	public String toString() {
		return "PlugItem{" +
				"_id='" + _id + '\'' +
				", name='" + name + '\'' +
				", nick='" + nick + '\'' +
				", type=" + type +
				", new_ver='" + ver + '\'' +
				", content='" + content + '\'' +
				", md5='" + md5 + '\'' +
				", reset=" + reset +
				", boot=" + boot +
				", install_cmd='" + install_cmd + '\'' +
				", url='" + url + '\'' +
				'}';
	}
}
