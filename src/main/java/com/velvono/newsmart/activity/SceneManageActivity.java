/*
 * Lists the current scenes from GateContainer and opens SelectSceneActivity to add a new one. The
 * screen registers hdr with both the CnetMqtt and HttpUtil singletons, and message 100 on hdr
 * reloads the list. onDestroy removes hdr from both so that the singletons stop posting to a
 * finished activity.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.SceneManageAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;

public class SceneManageActivity extends Activity implements View.OnClickListener {

    private Context context;
    private GateContainer gateC = null;
    private SceneManageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.e("SceneManageActivity onCreate");
        setContentView(R.layout.activity_scene_manage);
        context = this;
        gateC = GateContainer.getInstance(context);
        // Registers here so that refresh messages from either channel reach hdr while the screen
        // is alive.
        CnetMqtt.getInstance(context).setHdr(hdr);
        HttpUtil.getInstance(context).setHdr(hdr);

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(R.string.menu_scene);

        View iv = findViewById(R.id.backBtn);
        iv.setOnClickListener(this);
        iv.setVisibility(View.VISIBLE);

        iv = findViewById(R.id.addBtn);
        iv.setOnClickListener(this);
        iv.setVisibility(View.VISIBLE);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.e("SceneManageActivity onDestroy");
        CnetMqtt.getInstance(context).cancelHdr(hdr);
        HttpUtil.getInstance(context).cancelHdr(hdr);
        // Drops any pending refresh before the activity goes away.
        hdr.removeMessages(100);
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.listView);
        // The hint view goes to the adapter along with the list.
        adapter = new SceneManageAdapter(context, findViewById(R.id.txt_hint), gateC.getScenes(false));
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.addBtn:
                Intent t = new Intent(SceneManageActivity.this, SelectSceneActivity.class);
                // Started without a result code, so this screen learns of a new scene only through
                // a later refresh message.
                startActivity(t);
                break;
        }
    }

    private Handler hdr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    Logcat.e("SceneManageActivity scenes refresh");
                    // Removes any duplicate refresh that is already queued, so one burst of
                    // messages reloads the list once.
                    hdr.removeMessages(100);
                    // Null check guards messages that arrive before initView has run.
                    if (adapter != null) {
                        adapter.setList(gateC.getScenes(false));
                    }
                    break;
            }
        }
    };
}
