/*
 * Describes an app update offered by the server, built from a JSON object. It compares versions,
 * tracks download progress and checks the downloaded file's MD5. The download goes to a fixed path
 * on external storage, and getFile and checkMd5 both read that path. Progress is counted through
 * setSum, addDown and initProgress and reported by getProgress.
 */
package com.velvono.newsmart.data;

import android.os.Environment;

import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MD5;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppItem implements Serializable {
    private String ver = "";  //app version
    private String content = ""; //update content
    private String md5 = "";
    private String url = "";
    private String path = Environment.getExternalStorageDirectory() + "/" + "smart_home.apk";
    private long sum = 1, down = 0;

    /**
     * Each key is read with getString, so a missing key throws JSONException and no item is
     * created.
     */
    public AppItem(JSONObject obj) throws JSONException {
        this.ver = obj.getString("ver_code");
        this.content = obj.getString("content");
        this.md5 = obj.getString("md5");
        this.url = obj.getString("url");
        Logcat.v("new AppItem==>" + this.toString());
    }

    public String getVer() {
        return ver;
    }

    public String getContent() {
        return content;
    }

    /**
     * Compares dotted versions one segment at a time. It returns the index of the first segment
     * where the server is higher, or -1 for an empty local version or no update. It returns 0 when
     * the segment counts differ, which equals the index result for the first segment. For example,
     * local 1.2.3 and server 1.3.0 give 1, while local 1.4.0 and server 1.3.9 stop at index 1 and
     * give -1. Segments that are not numbers throw NumberFormatException.
     */
    public int needUpdate(String curVer) {
        String[] local = curVer.split("\\.");  //local ver
        String[] server = ver.split("\\.");  //server ver
        Logcat.v("local ver: " + curVer + " len=" + local.length + "----server ver: " + ver + " len=" + server.length);

        if (curVer.isEmpty())
            return -1;  //no check
        if (local.length != server.length)
            return 0; //something wrong, can not compare
        for (int i = 0; i < local.length; i++) {  //check version number
            int localVer = Integer.parseInt(local[i]);
            int serverVer = Integer.parseInt(server[i]);
            if (localVer > serverVer) {
                break;  //current ver is bigger than server
            } else if (localVer < serverVer) {
                return i;  //needUpdate
            }
        }
        return -1;
    }

    public File getFile() {
        return new File(path);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The server's MD5 may be upper or lower case, so the comparison ignores case.
     */
    public boolean checkMd5() {
        String localMd5 = new MD5().md5sum(path);
        boolean ret = md5.equalsIgnoreCase(localMd5);
        Logcat.v("check down app md5=" + localMd5 + " result=" + ret);
        return ret;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public void addDown(long down) {
        this.down += down;
    }

    public void initProgress() {
        this.sum = 1;
        this.down = 0;
    }

    /**
     * Holds the value between 1 and 99 so a download in progress never shows 0 or 100. For
     * example, sum 2000 and down 500 give 25, and down 0 gives 1. Zero or overflowing totals give
     * 99.
     */
    public int getProgress() {
        if (sum == 0 || down > sum)
            return 99;
        int per = (int) (down * 100 / sum);
        if (per <= 0)
            per = 1;
        else if (per >= 100)
            per = 99;
        return per;
    }

    @Override
    public String toString() {
        return "AppItem{" +
                "ver='" + ver + '\'' +
                ", content='" + content + '\'' +
                ", md5='" + md5 + '\'' +
                ", url='" + url + '\'' +
                ", path='" + path + '\'' +
                ", sum=" + sum +
                ", down=" + down +
                '}';
    }
}
