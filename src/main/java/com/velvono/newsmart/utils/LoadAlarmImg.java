/*
 * Loads one alarm snapshot at a time, from a cached file or from the network. It shrinks the image
 * to a square thumbnail on the alarm item and then sends message 10 to registered Handlers. One
 * shared instance holds the application context, the handler list and a loading flag; startLoad
 * creates a LoadThread that starts only when no other load is running. The thread tries the item's
 * file first, falls back to getAlarmBmpFromNet and saves the fetched image to that file. It
 * notifies after 100 ms on success or 2000 ms on failure. The network path either uses the SDK's
 * AlarmPictureGetter or makes two HTTP requests with Base64 JSON, one for the picture's path and
 * one for the picture.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;

import com.macrovideo.sdk.objects.AlarmImageResult;
import com.macrovideo.sdk.objects.ObjectAlarmMessage;
import com.macrovideo.sdk.tools.AlarmPictureGetter;
import com.macrovideo.sdk.tools.Functions;
import com.velvono.newsmart.data.AlarmInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class LoadAlarmImg {
    /**
     * The constructor sets this itself, so getInstance returns the first instance for the rest of
     * the process.
     */
    private static LoadAlarmImg instance;
    /**
     * True while a LoadThread runs. It is set in the thread's constructor and cleared in run
     * before notifying, so a listener may start the next load at once.
     */
    private boolean loading = false;
    private Context mContext = null;

    /**
     * Listeners that get message 10 after each load, whether it succeeds or fails; access is
     * guarded by this object's lock.
     */
    private List<Handler> hdrs = new ArrayList<>();
    private LoadAlarmImg(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived instance holds
        // no activity.
        mContext = context.getApplicationContext();
        instance = this;
    }

    /**
     * Only the first caller's context is kept; contexts passed later are ignored.
     */
    static public synchronized LoadAlarmImg getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        Logcat.w("new LoadAlarmImg instance");
        return new LoadAlarmImg(context);
    }

    /**
     * Null is ignored; a handler added twice is notified twice.
     */
    public synchronized void addHdr(Handler hdr) {
        if (hdr != null) {
            hdrs.add(hdr);
        }
        Logcat.v("LoadAlarmImg addHdr==>" + hdr + " size=>" + hdrs.size());
    }

    /**
     * Removes one occurrence; a handler that is not in the list leaves it unchanged.
     */
    public synchronized void cancelHdr(Handler hdr) {
        boolean success = hdrs.remove(hdr);
        Logcat.v("LoadAlarmImg cancelHdr==>" + hdr + " result=" + success + " size=>" + hdrs.size());
    }

    private void notifyMsg(int what, int delay) {
        synchronized(this){
            Logcat.v("LoadAlarmImg notifyMsg size=>" + hdrs.size() + " delay=" + delay);
            for (int i = 0; i < hdrs.size(); i++) {
                hdrs.get(i).sendEmptyMessageDelayed(what, delay);
            }
        }
    }

    public void startLoad(AlarmInfo item) {
        // The thread starts itself in its constructor, or does not start when item is null or a
        // load is running; such a request is dropped, not queued.
        new LoadThread(item);
    }

    /**
     * Writes a JPEG at quality 100 over the file; returns false for a null bitmap or any write
     * error.
     */
    private boolean saveBmp(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            Logcat.e("saveBmp jpg error!===>\n"+e.toString());
            e.printStackTrace();
        }
        return false;
    }

    private class LoadThread extends Thread {
        private AlarmInfo item = null;

        public LoadThread(AlarmInfo item) {
            if (item == null) {
                return;
            }
            Logcat.v("LoadAlarmImg is in loading?= " + loading + " alarm= " + item);
            if (loading) {
                return;
            }
            loading = true;
            this.item = item;
            start();
        }

        @Override
        public void run() {
            // A file that exists but fails to decode leaves bitmap null, so the network result is
            // fetched and overwrites it.
            File tmpfile = item.getFile();
            Bitmap bitmap = null;
            if (tmpfile.exists()) {
                bitmap = BitmapFactory.decodeFile(tmpfile.getPath(), ResUtil.getOpt(1));
                Logcat.i("get alarm bmp="+bitmap + " from file="+tmpfile
                        + " degree="+ResUtil.readPictureDegree(tmpfile.getPath()));
            }
            // saveBmp runs inside the log argument; Java evaluates that argument even though
            // Logcat discards it, so deleting the log line would also drop the save.
            if (bitmap == null) {
                bitmap = getAlarmBmpFromNet();
                Logcat.i("save alarm bmp="+bitmap + " to file="+tmpfile
                        + " result==>" + saveBmp(bitmap, tmpfile));
            }

            loading = false;
            if (bitmap == null) {
                Logcat.e("LoadAlarmImg failed. bmp null!==>" + item);
                // A failure reaches listeners after 2000 ms, a success after 100 ms.
                notifyMsg(10, 2000);
                return;
            }

            // 100 dp in pixels is the side of a center-cropped square; for example, a unit of 300
            // turns a 1280x720 frame into its middle 720x720 scaled to 300x300.
            // OPTIONS_RECYCLE_INPUT recycles the full-size bitmap.
            int unit = Util.convertDpToPixel(mContext, 100);
            Logcat.i("LoadAlarmImg success. compress unit="+unit +" alarm=" + item);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap,unit,unit,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            item.setBmp(bitmap);
            notifyMsg(10, 100);
        }

        private Bitmap getAlarmBmpFromNet() {
            // Version 20 uses the SDK call; any other version uses the HTTP path below.
            int alarmpicVermsg = item.getVerNum();
            Logcat.w("get alarm img from net. VerNum=" + alarmpicVermsg);
            Bitmap temp = null;

            if (alarmpicVermsg == 20) {
                // Passes the item's id (twice), device id, time, IP and position flag; the other
                // arguments are 0 or empty.
                ObjectAlarmMessage alm = new ObjectAlarmMessage(0, item.getId(), item.getId(),
                        item.getDevId(), 0, 0, "", "", item.getTime(), "", item.getIp(),
                        item.isHasPos(), alarmpicVermsg, 0);
                try {
                    // Any exception, including one from a null result, leaves temp null.
                    AlarmImageResult result = AlarmPictureGetter.getAlarmPic(alm, item.getUser(), item.getPwd());
                    temp = result.getaImage();
                    Logcat.i("getAlarmPic result="+result.getnReuslt());
                } catch (Exception e) {
                    Logcat.e("getAlarmPic null error!!==>" + e.toString());
                    e.printStackTrace();
                }
                return temp;
            } else {
                try {
                    JSONObject param = new JSONObject();
                    param.put("dev_id", item.getDevId());
                    param.put("alarm_id", item.getId());
                    param.put("username", item.getUser());
                    param.put("password", item.getPwd());
                    // has_position and alarm_time are sent only when the item has a position.
                    param.put("version", 2);
                    if (item.isHasPos()) {
                        param.put("has_position", item.isHasPos());
                        param.put("alarm_time", item.getTime());
                    }
                    Logcat.v("get path json=" + param.toString());
                    // The whole JSON is Base64-encoded into the query string.
                    String str = new String(Base64.encodeBase64(param.toString().getBytes()));
                    Logcat.d("get path str=" + str);
                    String param_get_path = "/GetAlarmMsg/AlarmGetPictureByID?param=" + str;
                    Logcat.i("get path param=" + param_get_path);
                    String server, requestResult = null;
                    // Tries server indices 0, 1 and 2 on port 8888 and keeps the first non-empty
                    // reply. If all three fail, the null or empty reply throws when parsed below,
                    // and the catch turns that into a null bitmap.
                    for (int i = 0; i < 3; i++) {
                        server = LocalDefines.getV380ServerByIndex(i);
                        Logcat.v("get path server=" + server);
                        requestResult = Functions.GetJsonStringFromServerByHTTP(server, 8888, param_get_path);
                        if (requestResult != null && requestResult.length() > 0) {
                            Logcat.i("get requestResult==>i="+i+" server="+server);
                            break;
                        }
                    }
                    Logcat.v("get path requestResult=" + requestResult);
                    JSONObject pathobj = new JSONObject(requestResult);
                    // The reply's param holds a Base64 path; its optional server names the host
                    // for the image and falls back to the alarm's IP.
                    String base64str = pathobj.getString("param");
                    String altServer = pathobj.optString("server");
                    if(altServer == null || altServer.isEmpty()){
                        altServer =  item.getIp();
                    }
                    if (altServer != null && base64str != null) {
                        // The same JSON, now with the decoded path added, is encoded again for the
                        // picture request.
                        param.put("path", new String(Base64.decodeBase64(base64str.getBytes())));
                        Logcat.v("get img json=" + param.toString());
                        str = new String(Base64.encodeBase64(param.toString().getBytes()));
                        Logcat.d("get img str=" + str);
                        String param_get_img = "/GetAlarmMsg/AlarmGetPictureByPath?param=" + str;
                        Logcat.i("get img param=" + param_get_img);
                        Logcat.v("get img server=" + altServer);
                        requestResult = Functions.GetJsonStringFromServerByHTTP(altServer, 8888, param_get_img);
                        Logcat.v("get img requestResult=" + requestResult);
                        JSONObject img = new JSONObject(requestResult);
                        // alarm_image holds the picture as a Base64 string, which Functions
                        // decodes to a Bitmap.
                        base64str = img.getString("alarm_image");
                        if(base64str!=null){
                            temp = Functions.decodeStringtoBitmap(base64str);
                        }
                    }
                    return temp;
                } catch (Exception e) {
                    Logcat.e("get alarm img error!==>\n"+e.toString());
                    e.printStackTrace();
                }
            }
            // Reached only when the HTTP path throws.
            return null;
        }
    }
}
