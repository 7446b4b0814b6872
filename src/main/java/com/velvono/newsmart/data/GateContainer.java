/*
 * Keeps the family data for the app. It holds every family as a JSON object and one selected
 * family, whose users, rooms, gateways and cameras are unpacked into typed lists. Families are
 * loaded from SmartDB at construction, and the selected one is the id stored in MConfig or else
 * the first one. setFamilys turns JSON into the lists. Edits to the lists go back through
 * toFamilyJson and addFamily's update path into the database. Gateway changes also drive CnetMqtt
 * subscriptions and push tags, and camera changes trigger a delayed registration that repeats
 * until it succeeds. Most state is guarded by the instance monitor, while plugs use their own
 * lock.
 */
package com.velvono.newsmart.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.velvono.newsmart.SmartLauncher;
import com.velvono.newsmart.adapter.DeviceAdapter;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MConfig;
import com.velvono.newsmart.utils.SmartDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GateContainer
{
    /**
     * Set only at the end of the constructor, so a constructor that is still running is never
     * handed out.
     */
    private static GateContainer instance = null;
    private SmartLauncher context = null;
    private SmartDB db = null;
    
    /**
     * Empty string means no current family. hasFamily checks this, and the getters return empty
     * lists while it is empty.
     */
    private String familyId = "";
    private String familyName = "";
    /**
     * Raw admin level copied from the family JSON. getIsAdmin treats only the value 9 as admin.
     */
    private int isAdmin = 0;
    private List<UserItem> mUsers = new ArrayList<>();
    private List<RoomItem> mRooms = new ArrayList<>();

    private List<GateItem> mGates = new ArrayList<GateItem>();
    private List<CameraDev> mCameras = new ArrayList<CameraDev>();

    /**
     * Counts push-tag operations. Each tag call made by the handler gets the next value.
     */
    private int  seq = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the instance. The
     * first getInstance call must therefore come from a Looper thread, usually the main thread,
     * and both message kinds run there.
     */
    private Handler hdr = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                default:
                    break;
                    
                case 0: {
                    // Drops any queued duplicates. Several setTags calls close together then end
                    // in a single tag update when the first delayed message fires.
                    hdr.removeMessages(0);
                    seq ++;
                    // The tags are rebuilt from the full family list, not only the selected
                    // family. An empty set means the tags are cleared rather than set.
                    Set<String> tag = getIds();
                    if (tag.size() > 0) {
                        Logcat.v("GateContainer set push. seq=" + seq + " tag.size==>" + tag.size());
                        JPushInterface.setTags(context, seq, tag);
                    }
                    else {
                        Logcat.e("GateContainer no gate, clean push tag. seq=" + seq);
                        JPushInterface.cleanTags(context, seq);
                    }
                    }
                    break;
                    
                case 1: {
                    hdr.removeMessages(1);
                    // registerCameras gets a JSON array string with the current cameras. While it
                    // returns false, sendRegister queues another attempt 3 seconds later, so
                    // registration keeps retrying.
                    if (!context.registerCameras(getCameraInfos())) {
                        sendRegister();
                    }
                    }
                    break;
            }
        }
    };

    /**
     * Synchronized so that two first calls cannot both see a null instance at the same time.
     */
    public static synchronized GateContainer getInstance(Context context)
    {
        if (instance != null) {
            return instance;
        }
        Logcat.w("new GateContainer instance");
        // The constructor stores itself in instance, so this returns the new object.
        return new GateContainer(context);
    }

    //private vars for notification
    private int message = 0;
    /**
     * Badge views that show or hide with the message count. Each is set and cleared by its owner
     * through the set and cancel methods.
     */
    private View vUser = null;
    private View vMsg = null;
    /**
     * Returns the sequence number used by the most recent tag operation.
     */
    public int getSeq() {
        return seq;
    }
    /**
     * Waits 1 second so that several changes made together share one tag update. The handler drops
     * the extra messages. For example, calls at 0 ms and 500 ms lead to one update at about 1000
     * ms.
     */
    public void setTags()
    {
        Logcat.v("GateContainer send handle to setTags push");
        hdr.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Loads the families from the database before choosing one. A failure in showFamily is logged,
     * and the instance is still created with whatever state was set.
     */
    private GateContainer(Context ctx)
    {
        // Keeps the application context, not the caller's context, because the singleton outlives
        // any screen.
        context = (SmartLauncher) ctx.getApplicationContext();
        db = SmartDB.getInstance(context);
        familys = db.getFamilys();
        setTags();
        try {
            showFamily();
        }
        catch (Exception e) {
            Logcat.e("GateContainer showFamily error==>\n" + e.toString());
            e.printStackTrace();
        }
        instance = this;
    }

    /**
     * Any count above zero shows both badge views, and zero or less hides them. The return value
     * tells the caller whether they are visible.
     */
    public boolean setMessage(int msg){
        message = msg;
        Logcat.v("setMessage message=" + message + " vUser=" + vUser + " vMsg=" + vMsg);
        boolean vis = (message > 0);
        int vi = vis ? View.VISIBLE : View.GONE;
        if (vUser != null) {
            vUser.setVisibility(vi);
        }
        if (vMsg != null) {
            vMsg.setVisibility(vi);
        }

        return vis;
    }

    /**
     * Applies the current count at once, so a view registered after setMessage still shows the
     * right state.
     */
    public void setvUser(View v) {
        vUser = v;
        Logcat.v("setvUser message=" + message + " vUser=" + vUser);
        if (vUser != null) {
            vUser.setVisibility((message > 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears only when the same view is still registered. This way a screen that is closing cannot
     * remove a view that a newer screen registered in the meantime.
     */
    public void cancelvUser(View v) {
        if (vUser == v) {
            setvUser(null);
        }
    }

    public void setvMsg(View v) {
        vMsg = v;
        Logcat.v("setvMsg message=" + message + " vMsg=" + vMsg);
        if (vMsg != null) {
            vMsg.setVisibility((message > 0) ? View.VISIBLE : View.GONE);
        }
    }

    public void cancelvMsg(View v) {
        if (vMsg == v) {
            setvMsg(null);
        }
    }

    /**
     * Persists and redraws only when the camera exists and its setNotify returns true. An unknown
     * id or a false return leaves the data and the adapter alone.
     */
    public void setNotify(String dev, boolean start) {
        Logcat.v("setNotify dev=" + dev + " notify=" + start);
        CameraDev cam = getCamera(dev);
        if (cam != null && cam.setNotify(start)) {
            Logcat.i("refresh device adapter=" + adapter);
            updateFamilyJson();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            Logcat.w("no need refresh adapter=" + adapter);
        }
    }

    /**
     * The one adapter told to redraw after notify changes. Register it with setAdapter and remove
     * it with cancelAdapter, which clears it only for the same instance.
     */
    private DeviceAdapter adapter = null;
    public void setAdapter(DeviceAdapter a) {
        adapter = a;
    }

    public void cancelAdapter(DeviceAdapter a) {
        if (adapter == a) {
            adapter = null;
        }
    }

    /**
     * Separate monitor for the plug list, so plug access does not wait on the family data guarded
     * by this.
     */
    private byte[] lock = new byte[0];
    private List<PlugItem> mPlugs = null;
    public void setPlugs(List<PlugItem> plugs) {
        synchronized (lock)
        {
            mPlugs = plugs;
            Logcat.e("setPlugs==>size=" + mPlugs.size());
        }
    }

    /**
     * Returns a copy, so callers can iterate while setPlugs replaces the list. Returns null until
     * setPlugs has been called.
     */
    public List<PlugItem> getPlugs() {
        synchronized (lock)
        {
            if (mPlugs != null) {
                List<PlugItem> tmp = new ArrayList<PlugItem>();
                tmp.addAll(mPlugs);
                return tmp;
            }
            Logcat.e("getPlugs null");
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    //family method
    //----------------------------------------------------------------------------------------------
    private List<JSONObject> familys = new ArrayList<JSONObject>();
    /**
     * Lowercases each gateway MAC, and the HashSet removes MACs shared by several families. A
     * family with a missing or bad gateway array is logged and skipped, and the others are still
     * collected.
     */
    private Set<String> getIds() {
        synchronized (this) {
            Set<String> tag = new HashSet<String>();
            for (int i = 0; i < familys.size(); i++) {
                try {
                    JSONArray gates = familys.get(i).getJSONArray("gateway");
                    for (int j = 0; j < gates.length(); j++)
                    {
                        tag.add(gates.getJSONObject(j).getString("mac").toLowerCase());
                    }
                } catch (Exception e) {
                    Logcat.e("family getIds error==i=" + i + "\n" + e.toString());
                    e.printStackTrace();
                }
            }
            return tag;
        }
    }

    /**
     * Compares MACs case-insensitively and returns the name of the first family in list order that
     * contains the MAC, or null if none does.
     */
    public String findFamilyByMac(String mac) {
        synchronized (this) {
            for (int i = 0; i < familys.size(); i++) {
                try {
                    JSONObject family = familys.get(i);
                    JSONArray gates = family.getJSONArray("gateway");
                    for (int j = 0; j < gates.length(); j++)
                    {
                        if (mac.equalsIgnoreCase(gates.getJSONObject(j).getString("mac")))
                        {
                            return family.getString("name");
                        }
                    }
                } catch (Exception e) {
                    Logcat.e("family getIds error==i=" + i + "\n" + e.toString());
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Returns a shallow copy: the list is new, but the JSONObjects are the stored ones.
     */
    public synchronized List<JSONObject> getFamilyList() {
        List<JSONObject> tmp = new ArrayList<JSONObject>();
        tmp.addAll(familys);
        return tmp;
    }

    /**
     * Replaces all families, writes them to the database, schedules a tag refresh, and selects a
     * family again. A non-object entry throws from the loop before any of the later steps run.
     */
    public void setFamilyList(JSONArray array)  throws Exception {
        synchronized (this) {
            familys.clear();
            for (int i = 0; i < array.length(); i++) {
                familys.add(array.getJSONObject(i));
            }
            Logcat.e("setFamilyList size==>" + familys.size());
            db.setFamilys(familys);
            setTags();
            showFamily();
        }
    }

    /**
     * Picks the family whose _id is stored in MConfig and falls back to index 0 when it is not
     * found. With no families at all it calls clear, which also resets the database and the stored
     * id.
     */
    private void showFamily() throws Exception {
        String id = MConfig.getFamilyId(context);
        Logcat.v("getFamilyObj sel family id=" + id);
        int sel_index = findFamily(id);
        if (sel_index == -1) {
            sel_index = 0;
        }

        if (familys.size() > 0)
        {
            setFamilys(familys.get(sel_index));
        }
        else
        {
            clear();
        }
    }

    /**
     * Adds or updates a family by _id. The update path replaces the family at the same index and
     * writes to the database, but it does not re-apply the lists or the tags. updateFamilyJson
     * relies on this path to save the current family without applying it back into the live lists.
     * The add path appends, inserts into the database, refreshes the tags and makes the new family
     * current.
     */
    public synchronized void addFamily(JSONObject fam) throws Exception {
        Logcat.i("addFamily==>" + fam.toString());

        String id = fam.getString("_id");
        int index = findFamily(id);
        if (index >= 0 && index < familys.size())
        {
            Logcat.v("result===>update family");
            familys.remove(index);
            familys.add(index, fam);

            db.updateFamily(id, fam.toString());
        }
        else
        {
            Logcat.v("result===>add family");
            familys.add(fam);

            db.addFamily(id, fam.toString());

            setTags();
            setFamilys(fam);
        }
    }

    /**
     * After a removal, the first remaining family becomes current, or everything is cleared when
     * none is left. An unknown id changes nothing.
     */
    public synchronized void removeFamily(String id) throws Exception {
        int index = findFamily(id);

        if (index >= 0 && index < familys.size())
        {
            Logcat.d("result===>remove family");
            familys.remove(index);
            db.delFamily(id);

            setTags();
            if(familys.size() > 0){
                setFamilys(familys.get(0));
            }else{
                clear();
            }
        }
    }

    /**
     * Returns -1 when the family is not found or the id is empty. This differs from the other find
     * methods, which return the list size. Any family without an _id throws.
     */
    private int findFamily(String id) throws Exception {
        Logcat.e("-------->start find family id=" + id);
        int len = familys.size();
        if (id == null || id.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < len; i++) {
            JSONObject family = familys.get(i);
            Logcat.d("===>find index: " + i + ", family==>" + family);
            String currId = family.getString("_id");
            if (id.equals(currId)) {
                Logcat.d("-------->find family! index=" + i + "<-------");
                return i;
            }
        }
        Logcat.e("-------->not find family<-------");
        return -1;
    }

    public boolean hasFamily()
    {
        return (familyId != null) && !familyId.isEmpty();
    }

    /**
     * Order matters here. getGates is read while familyId is still set, so the MQTT unsubscribe
     * still sees the current gateways. The tag refresh fires 1 second later, after familys is
     * empty, so it takes the cleanTags branch. sendRegister then registers an empty camera list.
     */
    public void clear() {
        Logcat.e("clear family");
        setTags();
        CnetMqtt.getInstance(context).changeSub(false, getGates());

        familyId = "";
        familyName = "";
        isAdmin = 0;
        synchronized (this) {
            mUsers.clear();
            mRooms.clear();
            mGates.clear();
            mCameras.clear();
            familys.clear();

            db.clear();
        }
        MConfig.setFamilyId(context, "");
        sendRegister();
    }

    /**
     * Makes the given JSON the current family and stores its id in MConfig. Each of the keys _id,
     * name, isAdmin, user, room, gateway and camera must be present. A missing key throws partway
     * through, and the sections before it stay applied.
     */
    public void setFamilys(JSONObject family) throws Exception {
        familyId = family.getString("_id");
        MConfig.setFamilyId(context, familyId);
        familyName = family.getString("name");
        isAdmin = family.getInt("isAdmin");
        Logcat.e("setFamily==>id=" + familyId + " name=" + familyName + " isAdmin=" + isAdmin);

        List<UserItem> tmpUser = new ArrayList<UserItem>();
        JSONArray users = family.getJSONArray("user");
        for (int j = 0; j < users.length(); j++)
        {
            tmpUser.add(new UserItem(users.getJSONObject(j)));
        }
        setUsers(tmpUser);

        List<RoomItem> tmpRoom = new ArrayList<RoomItem>();
        JSONArray rooms = family.getJSONArray("room");
        for (int j = 0; j < rooms.length(); j++)
        {
            tmpRoom.add(new RoomItem(rooms.getJSONObject(j)));
        }
        setRooms(tmpRoom);

        List<GateItem> tmpGates = new ArrayList<GateItem>();
        JSONArray gates = family.getJSONArray("gateway");
        for (int j = 0; j < gates.length(); j++)
        {
            JSONObject gate = gates.getJSONObject(j);
            tmpGates.add(new GateItem(gate.getString("name"), gate.getString("mac")));
        }
        // familyId was just set, so getGates returns the gateways held before this call. On the
        // first load this list is empty.
        List<GateItem> myGates = getGates();
        int mySize = myGates.size();
        int tmpSize = tmpGates.size();
        Logcat.v("local gate size=" + mySize + " server gate size=" + tmpSize);
        boolean isChange = true;

        // The gateway set counts as unchanged only when the sizes match and every local gateway
        // matches a server gateway by id, ignoring case. For example, local [A, B] and server [b,
        // a] count as unchanged. The local objects keep their state and subscriptions and only
        // take the server names. Local [A, B] and server [b, C] fail at A, so the server list is
        // applied.
        if (mySize == tmpSize)
        {
            int j;
            for (j = 0; j < tmpSize; j++)
            {
                int k;
                for (k = 0; k < tmpSize; k++)
                {
                    if (myGates.get(j).getGateId().equalsIgnoreCase(tmpGates.get(k).getGateId()))
                    {
                        myGates.get(j).setName(tmpGates.get(k).getName());
                        break;
                    }
                }
                if (k == tmpSize)
                {
                    Logcat.e("did not find local gate " + j + " ==>" + myGates.get(j));
                    break;
                }
            }
            //set gates when size not same or the gate can not match corresponding gateway
            isChange = (j != tmpSize);
        }
        // setGates runs only when something changed, which avoids dropping and redoing every MQTT
        // subscription when only names differ.
        Logcat.i("gate is change?=>" + isChange);
        if (isChange)
        {
            setGates(tmpGates);
        }

        // Replacing the camera list also schedules camera registration through setmCameras.
        List<CameraDev> tmpCamera = new ArrayList<CameraDev>();
        JSONArray cameras = family.getJSONArray("camera");
        for (int j = 0; j < cameras.length(); j++)
        {
            tmpCamera.add(new CameraDev(cameras.getJSONObject(j)));
        }
        setmCameras(tmpCamera);
    }

    /**
     * Builds the same shape that setFamilys reads: _id, name, isAdmin and the four arrays. Saving
     * it and reading it back gives the current in-memory family.
     */
    private JSONObject toFamilyJson()  throws Exception{
        synchronized (this) {
            JSONObject family = new JSONObject();
            family.put("_id", familyId);
            family.put("name", familyName);
            family.put("isAdmin", isAdmin);

            JSONArray users = new JSONArray();
            int i = 0;
            for (i = 0; i < mUsers.size(); i++){
                users.put(mUsers.get(i).toJson());
            }
            family.put("user", users);

            JSONArray rooms = new JSONArray();
            for (i = 0; i < mRooms.size(); i++){
                rooms.put(mRooms.get(i).toJson());
            }
            family.put("room", rooms);

            JSONArray gates = new JSONArray();
            for (i = 0; i < mGates.size(); i++){
                gates.put(mGates.get(i).toJson());
            }
            family.put("gateway", gates);

            JSONArray cameras = new JSONArray();
            for (i = 0; i < mCameras.size(); i++){
                cameras.put(mCameras.get(i).toJson());
            }
            family.put("camera", cameras);

            return family;
        }
    }

    /**
     * Saves the live lists through addFamily. With a current family, its _id matches, so only the
     * stored JSON and the database row are updated. With an empty familyId, findFamily returns -1
     * and the snapshot is added as a new family instead. Errors are only logged.
     */
    public void updateFamilyJson() {
        try {
            JSONObject fam = toFamilyJson();
            addFamily(fam);
        }
        catch (Exception e) {
            Logcat.e("updateFamilyJson error==>\n" + e.toString());
            e.printStackTrace();
        }
    }

    public void setFamilyName(String name) {
        familyName = name;
        updateFamilyJson();
    }

    public String getFamilyId()
    {
        return familyId;
    }

    public String getFamilyName()
    {
        return familyName;
    }

    /**
     * Only the value 9 counts as admin.
     */
    public boolean getIsAdmin()
    {
        return (isAdmin == 9);
    }

    public void setIsAdmin(int admin)
    {
        isAdmin = admin;
        updateFamilyJson();
    }
    
    /**
     * Returns JSON of the form {"family":{"id":...}} built from the current family id.
     */
    public String getFamilyCode() throws Exception
    {
        JSONObject obj = new JSONObject().put("id", familyId);
        JSONObject fam = new JSONObject().put("family", obj);
        return fam.toString();
    }

    //----------------------------------------------------------------------------------------------
    //user method
    //----------------------------------------------------------------------------------------------
    public List<UserItem> getUsers()
    {
        // Puts admins first and then the others, keeping the stored order within each group.
        // Returns an empty list when no family is selected.
        synchronized (this)
        {
            List<UserItem> tmp = new ArrayList<UserItem>();

            if (hasFamily())
            {
                List<UserItem> append = new ArrayList<UserItem>();
                for (int i = 0; i < mUsers.size(); i++)
                {
                    UserItem user = mUsers.get(i);
                    if (user.getIsAdmin())
                    {
                        tmp.add(user);
                    }
                    else
                    {
                        append.add(user);
                    }
                }
                tmp.addAll(append);
            }
            return tmp;
        }
    }

    private synchronized void setUsers(List<UserItem> users)
    {
        mUsers = users;
    }

    /**
     * Removes the user whose phone matches exactly and then saves. An unknown or empty phone does
     * nothing.
     */
    public synchronized void removeUser(String phone)
    {
        int index = findUser(phone);
        if (index >= 0 && index < mUsers.size())
        {
            mUsers.remove(index);
            updateFamilyJson();
        }
    }

    /**
     * Returns the result of the user's setIsAdmin, or null when the phone is not found. It does
     * not call updateFamilyJson.
     */
    public synchronized String transferUser(String phone, int newAdmin)
    {
        int index = findUser(phone);
        if (index >= 0 && index < mUsers.size())
        {
            UserItem user = mUsers.get(index);
            Logcat.d("transferUser -->admin: " + newAdmin + " to phone: " + phone);
            return user.setIsAdmin(newAdmin);
        }
        return null;
    }

    /**
     * Returns the list size, not -1, when the user is not found. Callers' range checks then fail
     * cleanly.
     */
    private int findUser(String phone)
    {
        Logcat.e("-------->start find user phone=" + phone);
        int len = mUsers.size();
        if (phone == null || phone.isEmpty())
        {
            return len;
        }
        for (int i = 0; i < len; i++)
        {
            UserItem user = mUsers.get(i);
            Logcat.d("===>find user: " + i + ", user==>" + user);
            String currId = user.getPhone();
            if (currId.equals(phone))
            {
                Logcat.d("-------->find user! index=" + i + "<-------");
                return i;
            }
        }
        Logcat.e("-------->not find user<-------");
        return len;
    }

    //----------------------------------------------------------------------------------------------
    //room method
    //----------------------------------------------------------------------------------------------
    public synchronized List<RoomItem> getRooms()
    {
        // Returns a copy, and an empty one while no family is selected.
        List<RoomItem> tmp = new ArrayList<RoomItem>();
        if (hasFamily())
        {
            tmp.addAll(mRooms);
        }
        return tmp;
    }

    /**
     * The new rooms are stored, then each gateway held right now gets setDevRoom(null, null). In
     * setFamilys these are still the previous gateways.
     */
    private synchronized void setRooms(List<RoomItem> rooms)
    {
        mRooms = rooms;
        setDevRoom(null, null);
    }

    /**
     * Adds or replaces a room by name. findRoom returns the size when the room is missing, so
     * add(index) appends. For example, with 3 rooms a new name gets index 3 and is appended, while
     * an existing room at index 1 is removed and put back at index 1.
     */
    public synchronized void addRoom(RoomItem room)
    {
        int index = findRoom(room.getName());
        if (index >= 0 && index < mRooms.size())
        {
            mRooms.remove(index);
        }
        mRooms.add(index, room);
        updateFamilyJson();
    }

    /**
     * Also tells each gateway that devices in the old room now have no room, passing null as the
     * new name.
     */
    public synchronized void removeRoom(String oldname)
    {
        int index = findRoom(oldname);
        if (index >= 0 && index < mRooms.size())
        {
            mRooms.remove(index);
            setDevRoom(oldname, null);
            updateFamilyJson();
        }
    }

    public synchronized RoomItem getRoom(String name)
    {
        int index = findRoom(name);
        if (index >= 0 && index < mRooms.size())
        {
            return mRooms.get(index);
        }
        return null;
    }

    /**
     * Returns the name from the first room, in list order, whose getRoomByDev gives a non-null
     * value.
     */
    public String getDevRoom(DevItem dev) {
        synchronized (this) {
            for (int i = 0; i < mRooms.size(); i++)
            {
                String name = mRooms.get(i).getRoomByDev(dev);
                if (name != null) {
                    return name;
                }
            }
            return null;
        }
    }

    /**
     * The room is renamed in place, and the gateways' device assignments move from the old name to
     * the new one before saving.
     */
    public void renameRoom(String oldname, String name)
    {
        RoomItem room = getRoom(oldname);
        if (room != null)
        {
            Logcat.d("renameRoom -->name: " + name + " oldname: " + oldname);
            room.setName(name);
            setDevRoom(oldname, name);
            updateFamilyJson();
        }
    }

    /**
     * Matches names exactly and returns the size for a missing or empty name.
     */
    private int findRoom(String name)
    {
        Logcat.e("-------->start find room name=" + name);
        int len = mRooms.size();
        if (name == null || name.isEmpty())
        {
            return len;
        }
        for (int i = 0; i < len; i++)
        {
            RoomItem room = mRooms.get(i);
            Logcat.d("===>find room: " + i + ", room==>" + room);
            String currId = room.getName();
            if (currId.equals(name))
            {
                Logcat.d("-------->find room! index=" + i + "<-------");
                return i;
            }
        }
        Logcat.e("-------->not find room<-------");
        return len;
    }

    /**
     * Passes the old and new room names to every gateway in the current list while holding the
     * instance monitor.
     */
    private void setDevRoom(String oldname, String newname)
    {
        synchronized (this)
        {
            for (int i = 0; i < mGates.size(); i++)
            {
                mGates.get(i).setDevRoom(oldname, newname);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    //gate method
    //----------------------------------------------------------------------------------------------
    public synchronized boolean isEmpty()
    {
        return mGates.size() == 0;
    }

    /**
     * Returns a copy, so MQTT calls and callers can iterate without holding the monitor. It is
     * empty while no family is selected.
     */
    public synchronized List<GateItem> getGates()
    {
        List<GateItem> tmp = new ArrayList<GateItem>();
        if (hasFamily())
        {
            tmp.addAll(mGates);
        }
        return tmp;
    }

    /**
     * The old gateways must be read and unsubscribed before mGates is replaced, otherwise the old
     * subscriptions would never be removed. The new list is subscribed and refreshed afterwards,
     * outside the monitor.
     */
    private void setGates(List<GateItem> gates)
    {
        CnetMqtt mqtt = CnetMqtt.getInstance(context);
        mqtt.changeSub(false, getGates());

        synchronized (this) {
            mGates = gates;
            Logcat.e("********>setGates size=" + mGates.size());
        }

        mqtt.changeSub(true, gates);
        mqtt.refresh(gates);

        Logcat.v("GateContainer setGates done");
    }

    /**
     * Adds or replaces a gateway by MAC, ignoring case. A replaced gateway has its old
     * subscription dropped. A new gateway instead triggers a tag refresh, because the set of MACs
     * changed. The MQTT calls are made outside the monitor.
     */
    public void addGate(GateItem gate)
    {
        GateItem removed;
        synchronized (this) {
            Logcat.d("addGate-->old gates.size=" + mGates.size() + "-->gate: " + gate);
            removed = null;
            int index = find(gate.getGateId());
            if (index >= 0 && index < mGates.size())
            {
                removed = mGates.remove(index);
            }
            mGates.add(index, gate);
            Logcat.d("addGate-->new gates.size=" + mGates.size());
        }

        updateFamilyJson();

        CnetMqtt mqtt = CnetMqtt.getInstance(context);
        if (removed != null) {
            mqtt.changeSub(false, removed);
        }
        else {
            setTags();
        }
        mqtt.changeSub(true, gate);
        mqtt.refresh(gate);
    }

    /**
     * The change is saved inside the lock. Tags and the unsubscribe happen only when a gateway was
     * actually removed.
     */
    public void removeGate(String macid)
    {
        GateItem removed;
        synchronized (this) {
            removed = null;
            int index = find(macid);
            if (index >= 0 && index < mGates.size())
            {
                removed = mGates.remove(index);
                updateFamilyJson();
            }
        }
        if (removed != null)
        {
            setTags();
            CnetMqtt.getInstance(context).changeSub(false, removed);
        }
    }

    public synchronized GateItem getGate(String macid)
    {
        int index = find(macid);
        if (index >= 0 && index < mGates.size())
        {
            return mGates.get(index);
        }
        return null;
    }

    /**
     * Returns the literal string "null", not a null reference, when the MAC is unknown.
     */
    public String getGateName(String macid) {
        GateItem gate = getGate(macid);
        if (gate != null) {
            return gate.getName();
        }
        return "null";
    }

    public void renameGate(String macid, String name)
    {
        GateItem gate = getGate(macid);
        if (gate != null)
        {
            Logcat.d("renameGate -->name: " + name + " macid: " + macid);
            gate.setName(name);
            updateFamilyJson();
        }
    }

    /**
     * Compares MACs ignoring case and returns the list size for a missing or empty MAC.
     */
    private int find(String macid)
    {
        Logcat.e("-------->start find gateId=" + macid);
        int len = mGates.size();
        if (macid == null || macid.isEmpty())
        {
            return len;
        }
        for (int i = 0; i < len; i++)
        {
            GateItem gate = mGates.get(i);
            Logcat.d("===>find gate: " + i + ", name: " + gate.getName() + " macid: " + gate.getGateId());
            if (gate.getGateId().equalsIgnoreCase(macid))
            {
                Logcat.d("-------->find gate! index=" + i + "<-------");
                return i;
            }
        }
        Logcat.e("-------->not find gate<-------");
        return len;
    }

    //----------------------------------------------------------------------------------------------
    //v380 camera method
    //----------------------------------------------------------------------------------------------
    private void sendRegister() {
        // Uses a 3 second delay. The handler removes duplicate messages, so several camera changes
        // made close together lead to one registration.
        Logcat.v("GateContainer send handle to register v380 cameras after 3s");
        hdr.sendEmptyMessageDelayed(1, 3 * 1000);
    }

    /**
     * Each camera's getArg must be a JSON object string. If one fails to parse, the loop stops and
     * the entries collected so far are returned. For example, with three cameras and a bad second
     * one, only the first is sent.
     */
    private String getCameraInfos()
    {
        synchronized (this)
        {
            JSONArray array = new JSONArray();
            int i = 0;
            try
            {
                for (i = 0; i < mCameras.size(); i++)
                {
                    array.put(new JSONObject(mCameras.get(i).getArg()));
                }
            }
            catch (Exception e)
            {
                Logcat.e("getCameraInfos json array error==>\n" + e.toString());
                e.printStackTrace();
            }
            return array.toString();
        }
    }

    /**
     * Replaces the list and schedules registration so the application gets the new cameras.
     */
    private synchronized void setmCameras(List<CameraDev> cameras)
    {
        mCameras = cameras;
        sendRegister();
    }

    /**
     * Adds or replaces a camera by exact device id. A missing id appends, because findCamera
     * returns the size. Registration and saving both follow.
     */
    public synchronized void addCamera(CameraDev camera)
    {
        int index = findCamera(camera.getDeviceId());
        if (index >= 0 && index < mCameras.size())
        {
            mCameras.remove(index);
        }
        mCameras.add(index, camera);

        sendRegister();
        updateFamilyJson();
    }

    /**
     * Removes a camera. An unknown id changes nothing and does not schedule a registration.
     */
    public synchronized void removeCamera(String cameraId)
    {
        int index = findCamera(cameraId);
        if (index >= 0 && index < mCameras.size())
        {
            mCameras.remove(index);
            sendRegister();
            updateFamilyJson();
        }
    }

    public synchronized CameraDev getCamera(String cameraId)
    {
        int index = findCamera(cameraId);
        if (index >= 0 && index < mCameras.size())
        {
            return mCameras.get(index);
        }
        return null;
    }

    public void renameCamera(String cameraId, String name)
    {
        CameraDev camera = getCamera(cameraId);
        if (camera != null)
        {
            Logcat.d("renameCamera -->name: " + name + " cameraId: " + cameraId);
            camera.setName(name);
            updateFamilyJson();
        }
    }


    /**
     * Matches device ids exactly, unlike gateway MACs, and returns the list size when not found.
     */
    private int findCamera(String cameraId)
    {
        Logcat.e("-------->start find cameraId=" + cameraId);
        int len = mCameras.size();
        if (cameraId == null || cameraId.isEmpty())
        {
            return len;
        }
        for (int i = 0; i < len; i++)
        {
            CameraDev camera = mCameras.get(i);
            Logcat.d("===>find camera: " + i + ", name: " + camera.getName() + " cameraId: " + camera.getDeviceId());
            if (camera.getDeviceId().equals(cameraId))
            {
                Logcat.d("-------->find camera! index=" + i + "<-------");
                return i;
            }
        }
        Logcat.e("-------->not find camera<-------");
        return len;
    }

    /**
     * Collects the cameras first and then each gateway's getmDevs(0). A room that exists filters
     * the result, while an empty or unknown room name keeps all devices. A saved order is applied
     * only when there are at least two devices.
     */
    public List<DevItem> getDevices(String roomName)
    {
        synchronized (this)
        {
            List<DevItem> temp = new ArrayList<DevItem>();
            temp.addAll(mCameras);
            int i = 0;
            for (i = 0; i < mGates.size(); i++)
            {
                temp.addAll(mGates.get(i).getmDevs(0));
            }

            RoomItem room = getRoom(roomName);
            if (room != null) {
                temp = room.filter(temp);
            }
            Logcat.v("getDevices temp.size=" + temp.size() + " in room=" + roomName);

            List<DevItem> ret = new ArrayList<DevItem>();
            if (temp.size() > 1) {
                String order = db.getOrder(familyId, "device");
                if (order != null) {
                    try {
                        JSONArray array = new JSONArray(order);
                        for (i = 0; i < array.length(); i++)
                        {
                            JSONObject obj = array.getJSONObject(i);
                            String gateId = obj.getString("gate");
                            String devId = obj.getString("id");
                            Logcat.v("get device i=" + i + " id=" + devId + " gate=" + gateId);
                            for (int j = 0; j < temp.size(); j++)
                            {
                                DevItem dev = temp.get(j);
                                // Each saved entry picks the first matching device by gateway
                                // (ignoring case) and id, and moves it to the result. Devices not
                                // in the saved order keep their collected order and go after the
                                // ordered ones. For example, [c1, d1, d2] with the order [d2, c1]
                                // gives [d2, c1, d1].
                                if (gateId.equalsIgnoreCase(dev.getGateId()) && devId.equals(dev.getDeviceId()))
                                {
                                    ret.add(dev);
                                    temp.remove(j);
                                    Logcat.i("success device==" + dev);
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception  e) {
                        // On a parse error, the devices matched so far stay first and the rest are
                        // appended below.
                        Logcat.e("parse device order json array error==>\n" + e.toString());
                        e.printStackTrace();
                    }
                }
                Logcat.i("after order temp.size=" + temp.size());
            }
            ret.addAll(temp);
            return ret;
        }
    }

    /**
     * With no stored order, the given order is saved as is. An empty roomName replaces the whole
     * stored order. A room name merges the room's subset into the stored full order.
     */
    public void saveDevices(String roomName, String order)
    {
        synchronized (this)
        {
            String exist = db.getOrder(familyId, "device");
            if (exist == null) {
                Logcat.v("result===>save device order. room=" + roomName);
                db.saveOrder(familyId, "device", order);
            }
            else {
                Logcat.v("result===>update device order. room=" + roomName);
                if (roomName.isEmpty()) {
                    db.updateOrder(familyId, "device", order);
                }
                else {
                    try {
                        JSONArray arrayAll = new JSONArray(exist);
                        JSONArray arraySub = new JSONArray(order);
                        Logcat.d("sub len=" + arraySub.length() + "==>arraySub=" + arraySub);
                        Logcat.w("all len=" + arrayAll.length() + "==>arrayAll=" + arrayAll);
                        int i = 0;
                        int j = 0;
                        // The first pass nulls out each stored entry that appears in the subset.
                        // Those slots are the positions the room's devices held in the full order.
                        for (i = 0; i < arrayAll.length(); i++) {
                            JSONObject objAll = arrayAll.getJSONObject(i);
                            String gateAll = objAll.getString("gate");
                            String devAll = objAll.getString("id");

                            for (j = 0; j < arraySub.length(); j++) {
                                JSONObject objSub = arraySub.getJSONObject(j);
                                if (gateAll.equalsIgnoreCase(objSub.getString("gate"))
                                        && devAll.equals(objSub.getString("id"))) {
                                    arrayAll.put(i, null);
                                    Logcat.i("success find==" + i + " id=" + devAll + " gate=" + gateAll);
                                    break;
                                }
                            }
                        }
                        Logcat.w("all len=" + arrayAll.length() + "==>arrayAll=" + arrayAll);

                        // The nulled slots are filled with the subset entries in their new order,
                        // and leftover subset entries are appended. For example, all [A, B, C, D]
                        // and subset [D, B, E] become [A, null, C, null], then [A, D, C, B, E].
                        j = 0;
                        for (i = 0; i < arrayAll.length(); i++) {
                            if (j < arraySub.length() && arrayAll.isNull(i)) {
                                JSONObject objSub = arraySub.getJSONObject(j);
                                Logcat.i("replace i=" + i + " to j=" + j + " obj=" + objSub);
                                arrayAll.put(i, objSub);
                                j ++;
                            }
                        }
                        for (; j < arraySub.length(); j++) {
                            JSONObject objSub = arraySub.getJSONObject(j);
                            Logcat.i("add i=" + arrayAll.length() + " from j=" + j + " obj=" + objSub);
                            arrayAll.put(objSub);
                        }
                        Logcat.w("all len=" + arrayAll.length() + "==>arrayAll=" + arrayAll);

                        db.updateOrder(familyId, "device", arrayAll.toString());
                    }
                    catch (Exception e) {
                        Logcat.e("saveDevices fix json array error==>\n" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Works like getDevices but for scenes, with no room filter. Each gateway's getmScenes gets
     * the isAdmin flag. Saved order entries match the gateway ignoring case and the integer scene
     * id.
     */
    public List<SceneItem> getScenes(boolean isAdmin)
    {
        synchronized (this)
        {
            List<SceneItem> temp = new ArrayList<SceneItem>();
            int i = 0;
            for (i = 0; i < mGates.size(); i++)
            {
                temp.addAll(mGates.get(i).getmScenes(isAdmin));
            }
            Logcat.v("getScenes temp.size=" + temp.size());

            List<SceneItem> ret = new ArrayList<SceneItem>();
            if (temp.size() > 1) {
                String order = db.getOrder(familyId, "scene");
                if (order != null) {
                    try {
                        JSONArray array = new JSONArray(order);
                        for (i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String gateId = obj.getString("gate");
                            int sceneId = obj.getInt("id");
                            Logcat.v("get scene i=" + i + " id=" + sceneId + " gate=" + gateId);

                            int j = 0;
                            for (j = 0; j < temp.size(); j++) {
                                SceneItem scene = temp.get(j);
                                if (gateId.equalsIgnoreCase(scene.getGateId()) && sceneId == scene.getSceneId()) {
                                    ret.add(scene);
                                    temp.remove(j);
                                    Logcat.i("success scene==" + scene);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logcat.e("parse scene order json array error==>\n" + e.toString());
                        e.printStackTrace();
                    }
                }
                Logcat.i("after order temp.size=" + temp.size());
            }
            ret.addAll(temp);
            return ret;
        }
    }

    /**
     * Scenes have no per-room merge: any stored order is fully replaced.
     */
    public synchronized void saveScenes(String order)
    {
        String exist = db.getOrder(familyId, "scene");
        if (exist == null) {
            Logcat.v("result===>save scene order");
            db.saveOrder(familyId, "scene", order);
        }
        else {
            Logcat.v("result===>update scene order");
            db.updateOrder(familyId, "scene", order);
        }
    }
}
