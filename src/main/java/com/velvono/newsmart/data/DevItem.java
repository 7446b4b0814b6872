/*
 * Models one device reported by a gateway. The JSON constructor turns a hex device_type code into
 * a type constant and a kind, fills in a default name when none is given, and keeps up to two
 * endpoints with their on/off state. Index-based getters go through check, so a bad index or a
 * missing endpoint array gives a fallback value instead of an exception. The command builders
 * (deleteCmd, fixName, control) return JSON strings ready to publish to the gateway. The room is
 * resolved lazily through GateContainer and then cached on the item.
 */
package com.velvono.newsmart.data;

import android.content.Context;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevItem implements Serializable {
    /**
     * The JSON constructor never sets DEVICE_DEFAULT or DEVICE_CAMERA, so these two values can
     * only come through the field-wise constructor.
     */
    public final static int DEVICE_DEFAULT = 1;
    public final static int DEVICE_PLUG = 2;
    public final static int DEVICE_DOUBLE_SWITCH_SENSOR = 3;
    public final static int DEVICE_BUTTON_SENSOR = 4;
    public final static int DEVICE_DOOR_MAGNET = 5;
    public final static int DEVICE_WALL_DOUBLE_SWITCH= 6;
    public final static int DEVICE_SINGLE_SWITCH_SENSOR = 7;
    public final static int DEVICE_HUMAN_SENSOR = 8;
    public final static int DEVICE_WALL_PLUG = 9;
    public final static int DEVICE_WALL_SINGLE_SWITCH = 10;
    public final static int DEVICE_CAMERA = 11;
    public final static int DEVICE_LOCK = 12;

    private String deviceId = "";
    private String name = "";
    private int type = DEVICE_DEFAULT;
    /**
     * The JSON constructor sets 1 for plugs, wall switches and the lock, and 2 for the sensor and
     * door magnet types; GateItem filters on this value, and GateItem.updateState reports a change
     * only for kind 1.
     */
    private int kind = 1;
    /**
     * Stays null when the field-wise constructor is used; getEndLenth then returns 0 and the index
     * getters fall back through check.
     */
    private EndPoint[] ends = null;
    private String gateId = "";
    private String topic = "";
    /**
     * null means the room has not been resolved yet; getRoom fills it on first use and roomEqual
     * reads only this cached value.
     */
    private String room = null;

    /**
     * Builds an item without endpoints or topic, so control always returns null for it and
     * setState would reach a null array.
     */
    public DevItem(String deviceId, String name, int type, int kind, String gateId) {
        this.deviceId = deviceId;
        this.name = name;
        this.type = type;
        this.kind = kind;
        this.gateId = gateId;
    }

    /**
     * Pairs a gateway endpoint number with its last known state, where control writes 1 for on and
     * 0 for off.
     */
    private static class EndPoint implements Serializable{
        private int endpoint = 1;
        private int state = 0;

        private EndPoint(int e, int s) {
            endpoint = e;
            state = s;
        }

        @Override
        public String toString() {
            return "EndPoint{" +
                    "endpoint=" + endpoint +
                    ", state=" + state +
                    '}';
        }
    }

    /**
     * Any missing key, non-hex type or unsupported type code throws, so a device is created either
     * complete or not at all.
     */
    public DevItem(JSONObject jsonObject, String gateId, String topic) throws Exception {
        this.gateId = gateId;
        this.topic = topic;
        deviceId = jsonObject.getString("device_id");
        // An empty id or the id "0" is rejected before any further parsing.
        if (deviceId.isEmpty() || deviceId.equals("0"))
            throw new Exception("设备ID为空：" + deviceId);
        // The last four characters of the id become the default name suffix: an id of
        // "00124B00ABCD1234" gives the tail "1234", and an id of four characters or fewer is used
        // whole.
        String tail = deviceId;
        if (deviceId.length() > 4)
            tail = deviceId.substring(deviceId.length() - 4);
        name = jsonObject.getString("device_name");
        // The type arrives as a hex string: "7002" parses to 0x7002, which selects the plug case
        // with kind 1. Non-hex text throws NumberFormatException out of the constructor.
        int t = Integer.parseInt(jsonObject.getString("device_type"), 16);
        switch (t) {
            case 0x7002:
                // A name already set by the gateway is kept; only an empty name is replaced with
                // the localized type label plus the id tail.
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.smart_plug) + tail);
                type = DEVICE_PLUG;
                kind = 1;
                break;
            case 0x7003:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.human_sensor) + tail);
                type = DEVICE_HUMAN_SENSOR;
                kind = 2;
                break;
            // Several cases share one body, so two different type codes can produce the same type
            // constant.
            case 0x7004:
            case 0x7105:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.door_magnet) + tail);
                type = DEVICE_DOOR_MAGNET;
                kind = 2;
                break;
            case 0x7005:
            case 0x7101:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.button_sensor) + tail);
                type = DEVICE_BUTTON_SENSOR;
                kind = 2;
                break;
            case 0x7006:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.double_switch_sensor) + tail);
                type = DEVICE_DOUBLE_SWITCH_SENSOR;
                kind = 2;
                break;
            case 0x7007:
            case 0x7009:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.wall_double_switch) + tail);
                type = DEVICE_WALL_DOUBLE_SWITCH;
                kind = 1;
                break;
            case 0x7008:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.single_switch_sensor) + tail);
                type = DEVICE_SINGLE_SWITCH_SENSOR;
                kind = 2;
                break;
            case 0x700A:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.wall_plug) + tail);
                type = DEVICE_WALL_PLUG;
                kind = 1;
                break;
            case 0x700B:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.wall_single_switch) + tail);
                type = DEVICE_WALL_SINGLE_SWITCH;
                kind = 1;
                break;
            case 0x7203:
                if (name.isEmpty())
                    setName(ResUtil.getString(R.string.smart_lock) + tail);
                type = DEVICE_LOCK;
                kind = 1;
                break;
            // The default case throws, so devices with an unlisted type code are never created.
            default:
                throw new Exception("未知的设备类型：" + deviceId);
        }
        JSONArray endpoints = jsonObject.getJSONArray("endpoints");
        int size = endpoints.length();
        // At most the first two endpoints are kept; with three in the array, the third is ignored.
        if (size > 2)
            size = 2;
        ends = new EndPoint[size];
        for (int i = 0; i < size; i++) {
            JSONObject obj = endpoints.getJSONObject(i);
            ends[i] = new EndPoint(obj.getInt("endpoint"), obj.getInt("state"));
        }
        Logcat.v("new DevItem==>" + this);
    }

    /**
     * Guards every index-based access: a null array or an index outside 0..length-1 is logged and
     * returns false.
     */
    private boolean check(int i) {
        if (ends == null || i < 0 || i >= ends.length) {
            Logcat.e("error ends=" + ends + " i=" + i);
            return false;
        } else
            return true;
    }

    /**
     * Matches on the endpoint number, not the array index, and updates the first match only; false
     * means no endpoint has that number.
     */
    public boolean setState(int end, int state) {
        for (int i = 0; i < ends.length; i++)
            if (end == ends[i].endpoint) {
                ends[i].state = state;
                Logcat.i("setState suc end=" + end + " s=" + state);
                return true;
            }
        return false;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Takes an array index, not an endpoint number; an invalid index reads as state 0.
     */
    public int getState(int i) {
        return check(i) ? ends[i].state : 0;
    }

    /**
     * An invalid index yields endpoint 1, the same as the EndPoint field default.
     */
    public int getEndpoint(int i) {
        return check(i) ? ends[i].endpoint : 1;
    }

    public int getEndLenth() {
        return ends == null ? 0 : ends.length;
    }

    public int getType() {
        return type;
    }

    public int getKind() {
        return kind;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }
    public String getGateId() {
        return gateId;
    }
    public String getTopic() {
        return topic;
    }

    /**
     * Looks up the room once and caches it; if the lookup returns null, the next call asks again.
     */
    public String getRoom(Context context) {
        if (room == null)
            room = GateContainer.getInstance(context).getDevRoom(this);
        return room;
    }

    /**
     * A null argument matches every device, which lets GateItem.setDevRoom(null, x) reassign all
     * of them; otherwise only an already resolved, equal room matches.
     */
    public boolean roomEqual(String room) {
        return room == null || (this.room != null && this.room.equals(room));
    }

    public void setRoom(String name) {
        room = name;
    }

    //device_delete{"device_id":"12345678"}
    public String deleteCmd() {
        try {
            JSONObject dev = new JSONObject();
            dev.put("device_id", deviceId);
            JSONObject values = new JSONObject();
            values.put("device_delete", dev);
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new device_delete json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only builds the rename command, for example {"device_name":{"device_id":"…","name":"Lamp"}};
     * the local name changes only through setName.
     */
    public String fixName(String name) {
        try {
            JSONObject dev = new JSONObject();
            dev.put("device_id", deviceId);
            dev.put("name", name);
            JSONObject values = new JSONObject();
            values.put("device_name", dev);
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new device_name json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the local state before building the command, so the item shows the new state even if
     * the gateway never applies it. Index 0 with onoff true gives
     * {"device_control":{"device_id":…,"endpoint":<ends[0] endpoint>,"action":1}}.
     */
    public String control(int i, boolean onoff) {
        if (check(i)) {
            ends[i].state = onoff ? 1 : 0;
            try {
                JSONObject control = new JSONObject();
                control.put("device_id", deviceId);
                control.put("endpoint", ends[i].endpoint);
                control.put("action", ends[i].state);
                JSONObject values = new JSONObject();
                values.put("device_control", control);
                return values.toString();
            } catch (Exception e) {
                Logcat.e("device_control error====>\n" + e.toString());
                e.printStackTrace();
                return null;
            }
        } else
            return null;
    }


    @Override
    public String toString() {
        return "DevItem{" +
                "deviceId='" + deviceId + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", kind=" + kind +
                ", ends=" + Arrays.toString(ends) +
                ", gateId='" + gateId + '\'' +
                ", topic='" + topic + '\'' +
                '}';
    }

}
