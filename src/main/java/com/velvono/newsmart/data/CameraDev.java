/*
 * Camera device entry that wraps the camera SDK's DeviceInfo for saving as JSON. One constructor
 * takes a ready DeviceInfo. The other rebuilds the camera from saved JSON, whose "arg" field holds
 * the camera fields as a nested JSON string. arg is always derived from dev by camToJson, so
 * changes to credentials go through setUserPwd to keep the two in sync.
 */
package com.velvono.newsmart.data;

import com.macrovideo.sdk.custom.DeviceInfo;
import com.velvono.newsmart.utils.Logcat;

import org.json.JSONObject;

public class CameraDev extends DevItem {
	private boolean notify = false;           //alarm user flag
	private DeviceInfo dev = null;
	private String arg = ""; 

	/**
	 * arg stays empty here until setUserPwd regenerates it, so toJson writes an empty "arg" for a
	 * camera created this way.
	 */
	public CameraDev(String id, String name, DeviceInfo cam){
		super(id, name, DEVICE_CAMERA, 3, "camera");
		this.dev = cam;
		Logcat.v("new CameraDev==>" + this.toString());
	}
	
	public CameraDev(JSONObject obj) throws Exception{
		super(obj.getString("cam_id"), obj.getString("cam_name"), DEVICE_CAMERA, 3, "camera");
		// "arg" is a JSON text inside a string. It is parsed on its own, and every field except
		// notify is required.
		JSONObject camObj = new JSONObject(obj.getString("arg"));
		this.dev = new DeviceInfo(camObj.getInt("id"), camObj.getInt("dev_id"), 
				  camObj.getString("name"), camObj.getString("ip"), 
				  camObj.getInt("port"), camObj.getString("user"),
				  camObj.getString("password"), camObj.getString("mac"),
				  camObj.getString("domain"), camObj.getInt("type"));
		// Re-encodes arg from the parsed DeviceInfo, so the stored string always matches dev's
		// current fields.
		this.arg = camToJson();
		if(obj.has("notify"))
			this.notify = obj.getBoolean("notify");
		Logcat.v("get CameraDev==>" + this.toString());
	}
	
	private String camToJson() throws Exception{
        JSONObject obj = new JSONObject();
        obj.put("id", dev.getnID());
        obj.put("dev_id", dev.getnDevID());
        obj.put("name", dev.getStrName());
        obj.put("ip", dev.getStrIP());
        obj.put("port", dev.getnPort());
        obj.put("user", dev.getStrUsername());
        obj.put("password", dev.getStrPassword());
        obj.put("mac", dev.getStrMac());
        obj.put("domain", dev.getStrDomain());
        obj.put("type", dev.getnSaveType());
        return obj.toString();
	}
	
	public JSONObject toJson() throws Exception{
		JSONObject obj = new JSONObject();
		obj.put("cam_id", getDeviceId());
		obj.put("cam_name", getName());
		obj.put("notify", notify);
		// Stored as a string, not a nested object, which matches how the JSON constructor reads it
		// back.
		obj.put("arg", arg);
		return obj;
	}
	/**
	 * Returns true only when the flag actually changed, so callers can skip saving when nothing
	 * changed.
	 */
	public boolean setNotify(boolean notify){
		if(this.notify != notify){
			this.notify = notify;
			return true;
		}else
			return false;
	}
	public boolean isNotify() {
		return notify;
	}
	public DeviceInfo getDev() {
		return dev;
	}
	public String getArg() {
		return arg;
	}
	public void setUserPwd(String user, String pwd) {
		Logcat.i("setUserPwd==>user: "+user);
		dev.setStrUsername(user);
		dev.setStrPassword(pwd);
		// If encoding fails, dev already holds the new credentials but arg keeps its previous
		// value.
		try {
			arg = camToJson();
		} catch (Exception e) {
			e.printStackTrace();
			Logcat.v("camToJson error==>\n" + e.toString());
			return;
		}
		Logcat.i("arg==>dev_id: " + dev.getnDevID());
	}
	
	@Override
	public String toString() {
		return "device=" + super.toString() + "\nnotify="+notify + " CameraDev=" + dev.getnDevID() + " user=" + dev.getStrUsername();
	}

}
