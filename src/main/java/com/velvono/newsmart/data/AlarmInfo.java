/*
 * Holds one alarm record from a device: its id, time, credentials and the server address of its
 * picture. The constructor works out a readable time and a cache file name from these values.
 * getBmp serves the picture from the shared ImgCache. On a miss it starts an asynchronous load
 * through LoadAlarmImg and returns null. The loader is then expected to store the result with
 * setBmp.
 */
package com.velvono.newsmart.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvono.newsmart.utils.ImgCache;
import com.velvono.newsmart.utils.LoadAlarmImg;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmInfo implements Serializable {

    private int id;    //alarm Id
    private int devId;
    private long time;  //time the alarm occurred, in milliseconds
    private boolean hasPos = false;  //have picture
    private String ip = null;  //picture server ip
    private int verNum = 0;  //ver_num which picture belong to
    private String description = "";  //formatted alarm time
    private String user = "";   //user name
    private String pwd = "";   //user password
    private File file = null;  //picture file

    public AlarmInfo(int id, int devId, long time, boolean hasPos, String ip, int verNum, String user, String pwd) {
        this.id = id;
        this.devId = devId;
        this.time = time;
        this.hasPos = hasPos;
        this.ip = ip;
        this.verNum = verNum;
        this.user = user;
        this.pwd = pwd;
        // Formatted with the device's default time zone and locale. For example, time 0 in a UTC
        // zone gives "1970-01-01 00:00:00".
        this.description = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
        // Picture file named deviceId_alarmId in the app cache directory. For example, devId 5 and
        // id 12 give "5_12".
        this.file = new File(ResUtil.getCacheDir(), devId + "_" + id);
        Logcat.i("get one alarm msg===>" + this.toString());
    }

    /**
     * Returns null whenever the picture is not cached yet, so callers must handle null and fetch
     * again later. The cache key is the alarm id alone.
     */
    public synchronized Bitmap getBmp(Context context) {
        Bitmap bmp = ImgCache.getInstance().get("" + id);
        if (bmp == null) {
            LoadAlarmImg.getInstance(context).startLoad(this);
        }
        return bmp;
    }

    public synchronized void setBmp(Bitmap bmp) {
        ImgCache.getInstance().put("" + id, bmp);
    }

    public int getId() {
        return id;
    }

    public int getDevId() {
        return devId;
    }

    public long getTime() {
        return time;
    }

    public boolean isHasPos() {
        return hasPos;
    }

    public String getIp() {
        return ip;
    }

    public int getVerNum() {
        return verNum;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    public String getDescription() {
        return description;
    }

    public File getFile() {
        return file;
    }

    /**
     * Masks the password so it does not appear in logs.
     */
    @Override
    public String toString() {
        return "AlarmInfo{" +
                "id=" + id +
                ", devId=" + devId +
                ", time=" + time +
                ", hasPos=" + hasPos +
                ", ip='" + ip + '\'' +
                ", verNum=" + verNum +
                ", description='" + description + '\'' +
                ", user='" + user + '\'' +
                ", pwd='***'" +
                ", file=" + file +
                '}';
    }
}
