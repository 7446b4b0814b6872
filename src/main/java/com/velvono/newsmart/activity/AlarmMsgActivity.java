/*
 * Lists alarm messages for one device with pull-to-refresh. The device comes as a Parcelable
 * DeviceInfo extra with an optional title, and the activity finishes when no device is given.
 * AlarmAdapter does the fetching through a GetAlarmMsgs built with the same handler. The handler
 * uses message 0 to start a refresh, 1 to take a list with a toast string id in arg1 and a device
 * id in arg2, and 10 from LoadAlarmImg to redraw images. onNewIntent reuses the activity for
 * another device by clearing the list and swapping the fetcher. The image handler is registered
 * only between onStart and onStop.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.macrovideo.sdk.custom.DeviceInfo;
import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.AlarmAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.GetAlarmMsgs;
import com.velvono.newsmart.utils.ImgCache;
import com.velvono.newsmart.utils.LoadAlarmImg;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;

import java.util.List;

public class AlarmMsgActivity extends Activity implements View.OnClickListener{
    private Context context;
    private AlarmAdapter adapter = null;
    private Handler hdr = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Logcat.v("AlarmMsgActivity handleMessage msg=>" + msg.what);
            // 0: start refresh, 1: alarm messages received, 10: alarm image loaded
            switch (msg.what){
                case 0:
                    if(adapter != null) adapter.autoRefresh();
                    break;
                case 1:
                    if(adapter != null) {
                        adapter.addList((List)msg.obj);
                    }
                    // Only a successful refresh clears the device's notify flag, keyed by arg2 as
                    // a string.
                    if(msg.arg1 == R.string.refresh_suc){
                        GateContainer.getInstance(context).setNotify("" + msg.arg2, false);
                    }
                    // arg1 is a string resource id, shown as a toast for any outcome.
                    HintDialog.showToast(context, msg.arg1, null);
                    break;
                case 10:
                    // Dropping queued copies lets one redraw cover several loaded images.
                    hdr.removeMessages(10);
                    if(adapter != null) adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.v("AlarmMsgActivity onCreate");
        setContentView(R.layout.activity_alarm_msg);
        context = this;

        DeviceInfo dev = processIntent();
        if(dev == null){
            finish();
            return;
        }

        View back = findViewById(R.id.backBtn);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        adapter = new AlarmAdapter(context, (PullToRefreshLayout)findViewById(R.id.pull_to_refresh),
                new GetAlarmMsgs(dev, hdr));

        ListView lvAlarm = (ListView)findViewById(R.id.listView);
        lvAlarm.setAdapter(adapter);
        // The first refresh is started 500 ms later through message 0 instead of at once.
        hdr.sendEmptyMessageDelayed(0, 500L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logcat.v("AlarmMsgActivity onNewIntent==>" + intent);
        setIntent(intent);
        DeviceInfo dev = processIntent();
        if(dev == null){
            return;
        }

        if(adapter != null){
            // Queued start or result messages for the old device are dropped so its alarms don't
            // land in the new list.
            adapter.clear();
            hdr.removeMessages(0);
            hdr.removeMessages(1);
            Logcat.i("updateAlarm new dev=" + dev.getnDevID());
            // A new fetcher bound to the new device replaces the old one before the refresh
            // restarts.
            adapter.setAlarm(new GetAlarmMsgs(dev, hdr));
            hdr.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logcat.v("AlarmMsgActivity onStart");
        // Re-registering on every start plus a redraw picks up images that loaded while the
        // activity was stopped.
        LoadAlarmImg.getInstance(context).addHdr(hdr);
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logcat.v("AlarmMsgActivity onStop");
        LoadAlarmImg.getInstance(context).cancelHdr(hdr);
        // Once unregistered, pending redraws are dropped because the list is not visible.
        hdr.removeMessages(10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("AlarmMsgActivity onDestroy");
        if(adapter != null){
            adapter.clear();
        }
        hdr.removeMessages(0);
        hdr.removeMessages(1);
        // Empties the shared image cache when this screen is destroyed.
        ImgCache.getInstance().evictAll();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.backBtn){
            finish();
        }
    }

    private DeviceInfo processIntent(){
        Intent it = getIntent();
        // A missing extra yields null, which makes onCreate finish and onNewIntent ignore the
        // intent.
        DeviceInfo dev = (DeviceInfo)it.getParcelableExtra("device");
        String title = it.getStringExtra("title");
        Logcat.v("==>title=" + title + " dev=" + dev);
        // An empty or absent title leaves the title view as it was.
        if(title != null && title.length() > 0){
            TextView txtTitle = (TextView)findViewById(R.id.titleText);
            txtTitle.setText(title);
        }
        return dev;
    }
}
