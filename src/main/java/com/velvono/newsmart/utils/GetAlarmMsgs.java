/*
 * Fetches the latest alarm messages for one camera from a remote HTTP service on a background
 * thread and hands the result to a Handler. startGetMsg allows only one worker at a time; the
 * worker calls getMsg, which encodes the query with the device's credentials, tries the servers in
 * turn and parses the reply into AlarmInfo objects. The result is posted as message what 1, with
 * the list (null on failure) as obj, a string resource id in arg1 and the device id in arg2.
 * clearHdr shares the object's lock with the posting step, so once it returns no further message
 * is sent.
 */
package com.velvono.newsmart.utils;

import android.os.Handler;
import android.os.Message;

import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.tools.Functions;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.AlarmInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAlarmMsgs {
    private DeviceInfo		device		= null;
    private Handler			hdr			= null;

    /**
     * Maximum number of alarms requested per query, sent as max_count.
     */
    public static final int	COUNT		= 5;
    private Thread			getMsgThd	= null;

    public GetAlarmMsgs(DeviceInfo device, Handler handler) {
        this.device = device;
        this.hdr = handler;
    }

    public synchronized void clearHdr() {
        this.hdr = null;
    }

    /**
     * Returns false and starts nothing while an earlier fetch thread is still alive. endTime is
     * the upper bound of the query and 0 means the current time; the lower bound is always 0.
     */
    public boolean startGetMsg(final long endTime) {
        if (null != getMsgThd && getMsgThd.isAlive()) {
            Logcat.e("startGetMsg ongoing!!!");
            return false;
        }
        getMsgThd = new Thread() {
            @Override
            public void run() {
                long start = 0;
                long end = endTime;
                if (endTime == 0) {
                    Date now = new Date();
                    end = now.getTime();
                    Logcat.d("endTime=0 so get current date="+now+" time="+end);
                }

                List<AlarmInfo> list = getMsg(device.getnDevID(), device.getStrUsername(), device.getStrPassword(), start, end);
                synchronized (GetAlarmMsgs.this) {
                    if (null != hdr) {
                        Message msg = hdr.obtainMessage(1, list);
                        if (endTime == 0) {
                            // endTime 0 is treated as a refresh and any other value as a load,
                            // which only changes which text resource goes in arg1; an empty list
                            // still counts as success.
                            msg.arg1 = list == null ? R.string.refresh_fail : R.string.refresh_suc;
                        } else {
                            msg.arg1 = list == null ? R.string.load_fail : R.string.load_suc;
                        }
                        msg.arg2 = device.getnDevID();
                        hdr.sendMessageDelayed(msg, 500);
                    } else {
                        Logcat.e("null hdr! clear");
                    }
                }
                Logcat.e("-----------startGetMsg done--------------");
            }
        };
        getMsgThd.start();
        return true;
    }

    /**
     * Returns the parsed alarms, or an empty list if the server reports none. Returns null when
     * the result code is negative or any exception occurs, including when no server answers and
     * requestResult reaches the parser as null.
     */
    private List<AlarmInfo> getMsg(int devId, String username, String password, long start, long end) {
        List<AlarmInfo> alarmInfo = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("from_time", start);
            obj.put("to_time", end);
            obj.put("dev_id", devId);
            obj.put("max_count", COUNT);
            obj.put("username", username);
            obj.put("password", password);
            Logcat.v("json built for dev_id=" + devId);
            // The JSON query, credentials included, is Base64-encoded and appended as the param
            // query value.
            String str = new String(Base64.encodeBase64(obj.toString().getBytes()));
            Logcat.d("str length=" + str.length());

            String requestResult = null;
            String param = "/GetAlarmMsg/AlarmGetMessageListWithCondition?param=" + str;
            Logcat.i("param built");

            // try each server in turn until one answers
            for(int i = 0; i < 3; i++){

                // Servers are tried by index 0 to 2 on port 8888 and the first non-empty reply
                // wins; if all three fail, requestResult stays null.
                String server_url = LocalDefines.getV380ServerByIndex(i);
                Logcat.v("server="+server_url);
                requestResult = Functions.GetJsonStringFromServerByHTTP(server_url, 8888, param);
                if(null != requestResult && requestResult.length() > 0)
                {
                    Logcat.i("get requestResult==>i="+i+" server="+server_url);
                    break;
                }
            }

            Logcat.v("requestResult=" + requestResult);
            JSONObject json = new JSONObject(requestResult);
            int result = json.getInt("result");
            // A non-negative result code means success; each entry of value becomes one AlarmInfo
            // that carries the caller's username and password alongside the server fields.
            if (result >= 0) {
                JSONArray jryAlarmMsgs = json.getJSONArray("value");
                alarmInfo = new ArrayList<AlarmInfo>();

                for (int i = 0; i < jryAlarmMsgs.length(); i++) {
                    json = jryAlarmMsgs.getJSONObject(i);
                    AlarmInfo info = new AlarmInfo(json.getInt("alarm_id"), json.getInt("dev_id"), json.getLong("last_fresh_time"),
                            json.getBoolean("has_position"), json.getString("ip"), json.getInt("version_num"),username,password);
                    alarmInfo.add(info);
                }
            }
        } catch (Exception e) {
            Logcat.e("get alarm msg error!==>\n" + e.toString());
            e.printStackTrace();
        }
        return alarmInfo;
    }

}
