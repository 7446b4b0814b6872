/*
 * Bound service that turns camera alarm messages, received as JSON strings through the
 * smartInterface binder, into local push notifications. onBind returns the binder held in a field.
 * showAlarm parses the message and looks the device up through GateContainer. It then posts a
 * notification whose extras carry the device id under "camera", the key PushReceiver reads back
 * when that notification arrives or is opened.
 */
package com.velvono.newsmart;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.velvono.newsmart.aidl.smartInterface;
import com.velvono.newsmart.data.CameraDev;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.Logcat;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AidlService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Logcat.v("AidlService onCreate");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logcat.d("AidlService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logcat.v("AidlService onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logcat.i("AidlService onBind");
        return binder;
    }
    /**
     * One stub is created with the service and returned from every onBind call, so all bound
     * clients share it.
     */
    private smartInterface.Stub binder = new smartInterface.Stub() {
        @Override
        public void showAlarm(String jStr) throws RemoteException {
            Logcat.v("AidlService showAlarm=>" + jStr);
            Context context = getApplicationContext();
            try {
                // Only the nested "B" object is used; for example {"B":{"att":"60000","did":12}}
                // gives time 60000 and id 12, with "att" read as text and parsed as epoch
                // milliseconds.
                JSONObject json = new JSONObject(jStr).getJSONObject("B");
                long time = Long.parseLong(json.getString("att"));
                String str = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time));
                long id = json.getLong("did");
                GateContainer gate = GateContainer.getInstance(context);
                // The lookup key is the id's decimal text, so 12 becomes "12"; an unknown id gives
                // null and no notification is posted.
                CameraDev camera = gate.getCamera(""+id);

                Logcat.v("time="+time+" str="+str+" id="+id+" camera="+camera);
                if(camera != null) {
                    String msg = String.format(context.getString(R.string.alarm_from), camera.getName(), str);
                    JPushLocalNotification mLocalNotification = new JPushLocalNotification();
                    mLocalNotification.setBuilderId(0);
                    // The device id doubles as the notification id, so alarms from one camera
                    // share one id.
                    mLocalNotification.setNotificationId(id);
                    mLocalNotification.setTitle(getString(R.string.alarm_title));
                    mLocalNotification.setContent(msg);
                    JSONObject obj = new JSONObject();
                    obj.put("camera", ""+id);
                    mLocalNotification.setExtras(obj.toString());
                    // The broadcast time is the current clock, so display is not deferred.
                    mLocalNotification.setBroadcastTime(System.currentTimeMillis());
                    JPushInterface.addLocalNotification(getApplicationContext(), mLocalNotification);
                }
            } catch (Exception e) {
                // Any JSON, number-format or lookup failure lands here and is logged, and
                // showAlarm returns normally, so no RemoteException reaches the caller.
                e.printStackTrace();
                Logcat.e("get EXTRA_EXTRA json error=>\n" + e.toString());
            }
        }
    };
}
