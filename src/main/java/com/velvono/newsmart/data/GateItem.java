/*
 * Holds one gateway's state: its devices and scenes, plus the plug list and backup file name it
 * has already fetched. It builds the JSON command strings sent to the gateway and the publish and
 * subscribe topics for its id. Each command builder returns null if building the JSON throws, and
 * some return null when the request is not needed. The device and scene lists are changed under
 * the object's lock, and readers get a new list that holds the same item objects.
 */
package com.velvono.newsmart.data;

import com.velvono.newsmart.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GateItem {
    private String name = "";
    private String gateId = "";
    /**
     * Can be replaced wholesale by setmDevs, so this may be the caller's own list object.
     */
    private List<DevItem> mDevs = new ArrayList<>();
    private List<SceneItem> mScenes = new ArrayList<>();

    /**
     * null means not fetched yet; once setPlugs stores a list, plugs() stops producing a request.
     */
    private List<PlugItem> plugs = null;
    /**
     * null means no backup has been recorded; once set, even to an empty string, file() stops
     * producing a request.
     */
    private String file = null;

    public GateItem(String name, String gateId) {
        this.name = name;
        // The id is stored in lowercase and used that way in toJson and the topics, while
        // getGateId returns it in uppercase.
        this.gateId = gateId.toLowerCase();
        Logcat.e("****new GateItem==>" + this);
    }
    public JSONObject toJson() throws Exception {
        JSONObject values = new JSONObject();
        values.put("name", name);
        values.put("mac", gateId);
        return values;
    }

//    {"gateway_nodes":1}
    public String nodes() {
        try {
            JSONObject values = new JSONObject();
            values.put("gateway_nodes", 1);
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new gateway_nodes json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

//    {"gateway_permit":1}
    public String permit() {
        try {
            JSONObject values = new JSONObject();
            values.put("gateway_permit", 1);
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new gateway_permit json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }
    //{"gateway_factory":{"channel":15}}
    public String factory(int ch) {
        // A channel outside 11..26 is left out, giving {"gateway_factory":{}}; 15 gives
        // {"gateway_factory":{"channel":15}}.
        try {
            JSONObject channel = new JSONObject();
            if (ch >= 11 && ch <= 26)
                channel.put("channel", ch);
            JSONObject values = new JSONObject();
            values.put("gateway_factory", channel);
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new gateway_factory json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    // {"scene_get":1}
    public String scenes() {
        try {
            JSONObject values = new JSONObject();
            values.put("scene_get", 1);
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new scene_get json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    // {"ott_control":{"key":16,"cap":1}}
    public String controlOTT(int key, boolean onoff) {
        // onoff becomes cap 1 or 0: key 16 with true gives {"ott_control":{"key":16,"cap":1}}.
        try {
            JSONObject item = new JSONObject();
            item.put("key", key);
            int state = 0;
            if(onoff){
                state = 1;
            }
            item.put("cap", state);
            JSONObject values = new JSONObject();
            values.put("ott_control", item);
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new ott_control json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    // {"route_control":"reboot"}
    public String reboot() {
        try {
            JSONObject values = new JSONObject();
            values.put("route_control", "reboot");
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new reboot json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    // {"route_control":"swinfo"}
    public String plugs(boolean admin, boolean null_plugs) {
        // Produces the swinfo request only for an admin, when null_plugs is false, and before
        // plugs has been set.
        if (!admin) {
            Logcat.e("user not admin! do not refresh plug");
            return null;
        }
        if (null_plugs) {
            Logcat.e("have not obtain plugs from server! do not refresh plug");
            return null;
        }
        if (plugs != null) {
            Logcat.e("plugs has checked already! no need refresh plug");
            return null;
        }
        try {
            JSONObject values = new JSONObject();
            values.put("route_control", "swinfo");
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new plugs json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    public List<PlugItem> getPlugs() {
        return plugs;
    }

    public void setPlugs(List<PlugItem> ps) {
        // Logs ps.size(), so a null list throws here after the field is already assigned.
        plugs = ps;
        Logcat.e("setPlugs==>size=" + plugs.size());
    }

//    {"gateway_backup":"Zigbee_PDM.dat"}
    public String file(boolean admin) {
        // Like plugs(), this asks only once: after setFile stores any non-null name, it returns
        // null.
        if (!admin) {
            Logcat.e("user not admin! do not refresh backup file");
            return null;
        }
        if (file != null) {
            Logcat.e("backup file has checked already! no need refresh backup file");
            return null;
        }
        try {
            JSONObject values = new JSONObject();
            values.put("gateway_backup", "Zigbee_PDM.dat");
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new backup file json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    //{"gateway_recovery":"Zigbee_PDM.dat"}
    public String recovery() {
        try {
            JSONObject values = new JSONObject();
            values.put("gateway_recovery", "Zigbee_PDM.dat");
            return values.toString();
        } catch (Exception e) {
            Logcat.e("new gateway_recovery json error====>\n" + e.toString());
            e.printStackTrace();
            return null;
        }
    }

    public String getFile() {
        return file;
    }

    /**
     * Stores the name and returns true only when it is an empty string; null or a non-empty name
     * returns false.
     */
    public boolean setFile(String name) {
        file = name;
        Logcat.e("setFile==>" + file);
        return file != null && file.isEmpty();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Both topics are built from a fixed prefix and the lowercase id; the app publishes commands
     * to the in/write topic and reads replies from the out/read topic.
     */
    public String getPub() {
        return "7e45d013/" + gateId + "/in/write";
    }
    public String getSub() {
        return "7e45d013/" + gateId + "/out/read";
    }

    public String getName() {
        return name;
    }
    public String getGateId() {
        return gateId.toUpperCase();
    }

    @Override
    public String toString() {
        return "GateItem{" +
                "name='" + name + '\'' +
                ", gateId='" + gateId + '\'' +
                ", mDevs.size()=" + mDevs.size() +
                ", mScenes.size()=" + mScenes.size() + '}';
    }

    public synchronized void clear() {
        Logcat.e("clear gate: " + gateId + " dev size=" + mDevs.size() + " scene size=" + mScenes.size());
        mDevs.clear();
        mScenes.clear();
    }

    //中控相关数据处理
    public List<DevItem> getmDevs(int kind) {    //按类别获取设备，kind<=0时获取所有设备
        // kind 0 or below returns every device; a positive kind returns only devices whose getKind
        // matches, as a new list.
        synchronized(this) {
            List<DevItem> list = new ArrayList<>();
            if (kind > 0) {
                for (int i = 0; i < mDevs.size(); i++) {
                    DevItem item = mDevs.get(i);
                    if (item.getKind() == kind)
                        list.add(item);
                }
            } else {
                list.addAll(mDevs);
            }
            return list;
        }
    }
    /**
     * Filters by type, not kind, so only DEVICE_LOCK items are returned.
     */
    public List<DevItem> getmDevsLock() {    //获取所有锁的设备
        synchronized(this) {
            List<DevItem> list = new ArrayList<>();
            for (int i = 0; i < mDevs.size(); i++) {
                DevItem item = mDevs.get(i);
                if (item.getType() == DevItem.DEVICE_LOCK) {
                    list.add(item);
                }
            }
            return list;
        }
    }
    /**
     * A null list is ignored; otherwise the list is stored by reference, not copied.
     */
    public synchronized void setmDevs(List<DevItem> list) {
        if(list == null)
            return;
        Logcat.e("===>setmDevs size=" + list.size());
        mDevs = list;
    }

    /**
     * findDev returns the index of the match or the list size. With three devices and a match at
     * 1, the old item is removed and the new one goes back in at 1; with no match, pos is 3 and
     * the device is appended. An empty id also appends.
     */
    public synchronized void addDev(DevItem dev) {
        String id = dev.getDeviceId();
        int pos = findDev(id);
        int old_size = mDevs.size();
        if (pos >= 0 && pos < old_size)
            mDevs.remove(pos);
        mDevs.add(pos, dev);
        Logcat.v("addDev dev: " + id + " old_size=" + old_size + " new_size=" + mDevs.size());
    }

    /**
     * A missing id gives pos equal to the size, so the range test fails and false is returned.
     */
    public synchronized boolean delDev(String id) {
        int pos = findDev(id);
        boolean result = pos >= 0 && pos < mDevs.size();
        if (result)
            mDevs.remove(pos);
        Logcat.v("delDev dev: " + id + " result=>" + result);
        return result;
    }

    /**
     * Passing oldName null renames every device's room, because roomEqual(null) is true; otherwise
     * only devices whose cached room equals oldName change.
     */
    public void setDevRoom(String oldName, String newName) {
        synchronized(this) {
            for (int i = 0; i < mDevs.size(); i++) {
                DevItem dev = mDevs.get(i);
                if (dev.roomEqual(oldName)) {
                    dev.setRoom(newName);
                }
            }
        }
    }

    /**
     * Returns the shared DevItem, so changes made through it affect this gateway's list.
     */
    public synchronized DevItem getDev(String id) {
        int pos = findDev(id);
        if (pos >= 0 && pos < mDevs.size())
            return mDevs.get(pos);
        else
            return null;
    }

    public boolean renameDev(String id, String name) {
        DevItem dev = getDev(id);
        boolean result = dev != null;
        if (result)
            dev.setName(name);
        Logcat.v("renameDev dev: " + id + " name: " + name + " result=>" + result);
        return result;
    }

    // 更新设备状态，仅kind为1的设备返回true
    public boolean updateState(String id, int ep, int state) {
        // Short-circuits: an unknown device or an unmatched endpoint returns false before kind is
        // checked, and a sensor (kind 2) has its state updated but still returns false.
        DevItem dev = getDev(id);
        boolean result = dev != null && dev.setState(ep, state) && dev.getKind() == 1;
        Logcat.v("updateState dev: " + id + " result=>" + result);
        return result;
    }

    /**
     * Callers hold the object lock. Null, empty or unknown ids all return the current size, which
     * callers treat as not found and addDev uses as the append position.
     */
    private int findDev(String id) {
        Logcat.e("-------->start findDev devId=" + id);
        int count = mDevs.size();
        if (id == null || id.isEmpty())
            return count;
        for (int i = 0; i < count; i++) {
            DevItem dev = mDevs.get(i);
            Logcat.d("===>find device: " + i + ", device: " + dev);
            if (dev.getDeviceId().equals(id)) {
                Logcat.i("-------->find device! index=" + i + "<-------");
                return i;
            }
        }
        Logcat.e("-------->not findDev<-------");
        return count;
    }

    //场景相关操作---------------------------------------------------
    public List<SceneItem> getmScenes(boolean show) {
        // true keeps only scenes whose isShow is true; false copies all scenes.
        synchronized(this) {
            List<SceneItem> list = new ArrayList<>();
            if (show) {
                for (int i = 0; i < mScenes.size(); i++) {
                    SceneItem item = mScenes.get(i);
                    if (item.isShow())
                        list.add(item);
                }
            } else {
                list.addAll(mScenes);
            }
            return list;
        }
    }

    /**
     * Like setmDevs, a null list is ignored and any other list is stored by reference.
     */
    public synchronized void setmScenes(List<SceneItem> list) {
        if (list == null)
            return;
        Logcat.e("********>setScenes size=" + list.size());
        mScenes = list;
    }

    /**
     * Uses the same replace-in-place or append rule as addDev, keyed by the numeric scene id.
     */
    public synchronized void addScene(SceneItem scene) {
        int id = scene.getSceneId();
        int pos = findScene(id);
        int old_size = mScenes.size();
        if (pos >= 0 && pos < old_size)
            mScenes.remove(pos);
        mScenes.add(pos, scene);
        Logcat.v("addScene scene: " + id + " old_size=" + old_size + " new_size=" + mScenes.size());
    }

    /**
     * Removes only the first scene with this id; a missing id returns false.
     */
    public synchronized boolean delScene(int id) {
        int pos = findScene(id);
        boolean result = pos >= 0 && pos < mScenes.size();
        if (result)
            mScenes.remove(pos);
        Logcat.v("delScene scene: " + id + " result=>" + result);
        return result;
    }

    public synchronized void delSceneAll(){
        mScenes.clear();
    }

    public synchronized SceneItem getScene(int id) {
        int pos = findScene(id);
        if (pos >= 0 && pos < mScenes.size())
            return mScenes.get(pos);
        else
            return null;
    }

    /**
     * Called only under the lock; returns the first matching index, or the size when no scene has
     * the id.
     */
    private int findScene(int sid) {
        Logcat.e("-------->start findScene sceneId=" + sid);
        int count = mScenes.size();
        for (int i = 0; i < count; i++) {
            SceneItem scene = mScenes.get(i);
            Logcat.d("===>find scene: " + i + " scene=" + scene);
            if (sid == scene.getSceneId()) {
                Logcat.i("-------->find scene! index=" + i + "<-------");
                return i;
            }
        }

        Logcat.e("-------->not findScene<-------");
        return count;
    }
}
