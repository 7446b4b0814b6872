/*
 * Handles the results of tag-setting requests and retries through GateContainer when the current
 * request failed.
 */
package com.velvono.newsmart;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.Logcat;

public class MsgReceiver extends JPushMessageReceiver {

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        int sequence = jPushMessage.getSequence();
        int result = jPushMessage.getErrorCode();
        GateContainer gate = GateContainer.getInstance(context);
        Logcat.v("onTagOperatorResult=>seq="+sequence+" code="+result+"\nmsg="+jPushMessage);
        // Only the reply whose sequence equals getSeq counts; replies carrying any other sequence
        // number are dropped.
        if(sequence == gate.getSeq()){
            if(result == 0){
                Logcat.i("onTagOperatorResult success");
            }else {
                Logcat.e("onTagOperatorResult fail! retry after 1s");
                // A nonzero error code sends the tag request again through setTags.
                gate.setTags();
            }
        }else{
            Logcat.e("onTagOperatorResult old msg! abandon");
        }
    }

}
