// Stand-in for the camera vendor SDK (com.macrovideo.sdk): fetches a version-20 alarm picture from the alarm server named in the message.
package com.macrovideo.sdk.tools;

import android.graphics.Bitmap;
import android.util.Base64;

import com.macrovideo.sdk.objects.AlarmImageResult;
import com.macrovideo.sdk.objects.ObjectAlarmMessage;

import org.json.JSONObject;

public class AlarmPictureGetter {
    /** GET ip:8888/GetAlarmMsg/AlarmGetPictureByID?param=Base64(JSON, "version":20), answered by {"alarm_image":"<Base64 JPEG>"}. */
    public static AlarmImageResult getAlarmPic(ObjectAlarmMessage m, String user, String pwd) {
        try {
            JSONObject p = new JSONObject().put("dev_id", m.devId).put("alarm_id", m.alarmId).put("username", user)
                    .put("password", pwd).put("version", m.versionNum).put("has_position", m.hasPosition)
                    .put("alarm_time", m.alarmTime);
            String r = Functions.GetJsonStringFromServerByHTTP(m.ip, 8888, "/GetAlarmMsg/AlarmGetPictureByID?param="
                    + Base64.encodeToString(p.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            Bitmap b = Functions.decodeStringtoBitmap(new JSONObject(r).getString("alarm_image"));
            return new AlarmImageResult(b != null ? 256 : 0, b);
        } catch (Exception e) {
            return new AlarmImageResult(-257, null);
        }
    }
}
