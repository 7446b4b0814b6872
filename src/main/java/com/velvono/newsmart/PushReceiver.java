/*
 * Receives push broadcasts and reacts by action. On arrival it flags the device named in the
 * extras JSON; on opening it shows a dialog built from the alert text. The "camera" extra is the
 * key AidlService writes into its local notifications, so those alarms take the camera path here.
 */
package com.velvono.newsmart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvono.newsmart.data.CameraDev;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.AlarmNotifyDialog;
import com.velvono.newsmart.view.HintDialog;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Title, alert and extras are read before the action is checked; the title and message id
        // are only logged.
        Bundle bundle = intent.getExtras();
        String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        String msg = bundle.getString("cn.jpush.android.ALERT");
        String json = bundle.getString("cn.jpush.android.EXTRA");
        Logcat.v("PushReceiver onReceive==>"+action+" \nid="+bundle.getString("cn.jpush.android.MSG_ID")
                +" \ntitle="+title+" \ncontent="+msg+" \njson="+json);
        if("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(action)){
            try {
                JSONObject obj = new JSONObject(json);
                // A notification without a "camera" key changes no state.
                if(obj.has("camera")) {
                    String did = obj.getString("camera");
                    GateContainer gate = GateContainer.getInstance(context);
                    gate.setNotify(did, true);
                }
            }catch (Exception e){
                Logcat.e("ACTION_MESSAGE_RECEIVED EXTRA_EXTRA json error=>\n"+e.toString());
                e.printStackTrace();
            }
        }else if("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)){
            try {
                JSONObject obj = new JSONObject(json);
                // A "mac" key wins over "camera" when both are present.
                if(obj.has("mac")){
                    GateContainer gate = GateContainer.getInstance(context);
                    String name = gate.findFamilyByMac(obj.getString("mac"));
                    Logcat.v("findFamilyByMac name=="+name);
                    String str = String.format(context.getString(R.string.msg_from), name, msg);
                    // The hint fills msg_from with the family name found for the MAC and the alert
                    // text, titled with app_name, and uses the application context.
                    HintDialog.showHint(context.getApplicationContext(), str, R.string.app_name);
                }else if(obj.has("camera")){
                    GateContainer gate = GateContainer.getInstance(context);
                    String did = obj.getString("camera");
                    // The camera is null when the id is unknown and is passed to AlarmNotifyDialog
                    // as is.
                    CameraDev camera = gate.getCamera(did);
                    Logcat.v("from camera="+camera);
                    String str = String.format(context.getString(R.string.alarm_tip), msg);
                    new AlarmNotifyDialog(context.getApplicationContext(), camera,str);
                }
            }catch (Exception e){
                // A JSON error in either branch is logged, and the broadcast is otherwise ignored.
                Logcat.e("ACTION_NOTIFICATION_OPENED EXTRA_EXTRA json error=>\n"+e.toString());
                e.printStackTrace();
            }
        }
    }
}
