/*
 * A scene action that drives one endpoint of one device. It builds a localized description from
 * its action code and adds device_id, endpoint and action to the JSON from ActionItem, always with
 * kind 1 and an empty topic. isEqual compares only the device id, the endpoint and the action.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;

import org.json.JSONObject;

public class DeviceAction extends ActionItem {
    private String deviceId = "";
    private String room = "";
    private int endpoint = 1;
    /**
     * describe reads 0 as close, 1 as open and 2 as switch; any other value still serializes but
     * describes as "null".
     */
    private int action = 0;

    public DeviceAction(String deviceId, int endpoint, int action) {
        this.deviceId = deviceId;
        this.endpoint = endpoint;
        this.action = action;
        Logcat.v("create DeviceAction==>" + this);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getEndpoint() {
        return endpoint;
    }

    public int getAction() {
        return action;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        Logcat.v("set DeviceAction name=" + name + " deviceId=" + deviceId);
    }

    public void setRoom(String name) {
        if (name != null)   // 修改的房间为null时，不覆盖原来的房间数据
            room = name;
        Logcat.v("set DeviceAction room=" + name + " deviceId=" + deviceId);
    }

    public String getRoom() {
        return room;
    }

    /**
     * Fills the action's display name, taken from ActionItem, into the localized format string for
     * the action code; an unknown code returns the literal text "null", not a null reference.
     */
    @Override
    public String describe() {
        switch (action) {
            case 0:
                return String.format(ResUtil.getString(R.string.desc_close), getName());
            case 1:
                return String.format(ResUtil.getString(R.string.desc_open), getName());
            case 2:
                return String.format(ResUtil.getString(R.string.desc_switch), getName());
            default:
                return "null";
        }
    }

    /**
     * Extends the base JSON rather than replacing it, so fields written by ActionItem.toJson stay,
     * with kind fixed at 1 and topic at "".
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject values = super.toJson();
        values.put("kind", 1);
        values.put("topic", "");
        values.put("device_id", deviceId);
        values.put("endpoint", endpoint);
        values.put("action", action);
        return values;
    }

    @Override
    public boolean isEqual(ActionItem item) {
        if (item instanceof DeviceAction) {
            DeviceAction dev = (DeviceAction)item;
            if (deviceId.equals(dev.getDeviceId()) &&
                    endpoint == dev.getEndpoint() && action == dev.getAction())
                return true;
        }
        return false;
    }


    @Override
    public String toString() {
        return super.toString() + " deviceId=" + deviceId
                + " endpoint=" + endpoint + " action=" + action;
    }


}
