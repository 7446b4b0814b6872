// Stand-in for the JPush SDK (cn.jpush.android): turns the RECEIVE_MESSAGE broadcast into onTagOperatorResult.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onTagOperatorResult(context, new JPushMessage(intent.getIntExtra("sequence", 0), intent.getIntExtra("code", 0)));
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {}
}
