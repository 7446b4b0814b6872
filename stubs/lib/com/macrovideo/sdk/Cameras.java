// Stand-in for the camera vendor SDK (com.macrovideo.sdk): the cameras this stand-in plays, by device id, with what each holds.
package com.macrovideo.sdk;

import android.graphics.Point;

import com.macrovideo.sdk.custom.RecordFileInfo;
import com.macrovideo.sdk.media.LoginHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cameras {
    public static final Map<Integer, Cameras> all = new ConcurrentHashMap<>();

    public final int devId;
    public final String ssid, wifiPwd; // the Wi-Fi the camera can join by SmartLink
    public String user, pwd;
    public boolean joined; // on the LAN (SmartLink done); logins to a camera that is not fail with -257
    public boolean ptz = true, reversePRI = true, speak = true, audio = true;
    public int ptzxCount = 8, camType = 0;
    public int pan, tilt;
    public boolean mirror, listening, talking, alarm;
    public final Map<Integer, Point> presets = new ConcurrentHashMap<>();
    public ArrayList<Integer> areas = new ArrayList<>(Collections.nCopies(48, 1));
    public int recordStat = 0, diskSize = 30436, diskFree = 12288, frameSize = 1001; // sizes in MB; stat -11 no SD, -12 SD error
    public boolean autoRecord = true, alarmRecord;
    public final List<RecordFileInfo> records = new ArrayList<>();

    private Cameras(int devId, String user, String pwd, String ssid, String wifiPwd, boolean joined) {
        this.devId = devId;
        this.user = user;
        this.pwd = pwd;
        this.ssid = ssid;
        this.wifiPwd = wifiPwd;
        this.joined = joined;
    }

    public static Cameras add(int devId, String user, String pwd, String ssid, String wifiPwd, boolean joined) {
        Cameras c = new Cameras(devId, user, pwd, ssid, wifiPwd, joined);
        all.put(devId, c);
        return c;
    }

    /** The camera a successful handle logged into, while it is on the LAN; else null. */
    public static Cameras of(LoginHandle h) {
        Cameras c = h == null || h.getnResult() != 256 ? null : all.get(h.getnDeviceID());
        return c != null && c.joined ? c : null;
    }

    /** The result code for a handle that {@link #of} refused. */
    public static int fail(LoginHandle h) {
        return h == null || h.getnResult() == 256 ? -257 : h.getnResult();
    }
}
