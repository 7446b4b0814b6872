/*
 * Shows a device that was just found and lets the user pick a room to bind it to. onCreate takes
 * the device from the intent, either as a serialized DevItem or as an id looked up in
 * GateContainer, and finishes at once if neither yields one. Confirm sends a bind request through
 * HttpUtil, passing the handler, and a loading dialog is shown meanwhile. The handler takes
 * message 33, closes that dialog, and then either finishes on success, opens a logout dialog for
 * two server codes, or shows the failure code and text. The dialog field also stops a second
 * request while one is pending.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.RoomSelAdapter;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;

public class AddResultActivity extends Activity implements View.OnClickListener {
    private RoomSelAdapter adapter = null;
    private Context context = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds it, so replies are
     * handled on the UI thread.
     */
    private Handler hdr = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 33: result of the bind request
            if(msg.what != 33) return;
            // Clearing the field lets confirm send a new request after this reply.
            if(dialog != null) {
                dialog.closeDialog();
                dialog = null;
            }
            if(msg.arg1 == 0){
                HintDialog.showToast(context, R.string.add_suc, dev.getName());
                finish();
            } else if(msg.arg1 == 50000 || msg.arg1 == 50011){
                new LogoutDialog(context, (String)msg.obj);
            }else{
                // arg1 is the code and obj the message, e.g. 40001 with "busy" gives
                // "code:40001,msg:busy".
                String hint = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                HintDialog.showHint(context, R.string.add_fail, hint);
            }
        }
    };
    private LoadDialog dialog = null;
    private DevItem dev = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.v("AddResultActivity onCreate");
        setContentView(R.layout.activity_add_result);
        context = this;
        Intent it = getIntent();
        String devId = null;
        if(it != null){
            dev = (DevItem)it.getSerializableExtra("device");
            devId = it.getStringExtra("deviceId");
        }
        Logcat.e("devId=" + devId + " dev==" + dev);
        // The serialized extra wins, and the id lookup is only a fallback when it is absent.
        if(dev == null && devId != null){
            dev = GateContainer.getInstance(context).getCamera(devId);
        }
        if(dev == null){
            finish();
            return;
        }
        TextView txtTitle = (TextView)findViewById(R.id.titleText);
        txtTitle.setText(R.string.search_suc);
        View btnBack = findViewById(R.id.backBtn);
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);

        TextView txtHint = (TextView)findViewById(R.id.txt_hint);
        // The device name is wrapped in a coloured font tag plus a line break, then passed as the
        // format argument of add_result and rendered as HTML.
        String devText = String.format("<font color=\"#53b0fe\">%s</font><br/>", dev.getName());
        txtHint.setText(Html.fromHtml(String.format(getString(R.string.add_result), devText)));
        ImageView imgDevice = (ImageView)findViewById(R.id.img_device);
        // The device type picks the drawable level, so each type can show its own picture.
        imgDevice.setImageLevel(dev.getType());

        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        ListView lvRoom = (ListView)findViewById(R.id.listView);
        // The adapter tracks the chosen row through setSel, and getRoom returns null until a row
        // is picked.
        adapter = new RoomSelAdapter(this, GateContainer.getInstance(this).getRooms());
        lvRoom.setAdapter(adapter);
        lvRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSel(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backBtn:
            case R.id.btn_cancel:
                this.finish();
                break;
            case R.id.btn_confirm:
                // Without a room nothing is sent, and a toast asks the user to choose one.
                if(adapter.getRoom() == null){
                    HintDialog.showToast(context, R.string.no_sel_room, null);
                }else if(dialog == null){
                    // The loading dialog is made only when bindDev accepts the request, so a
                    // refused request leaves confirm usable.
                    if(HttpUtil.getInstance(context).bindDev(hdr, adapter.getRoom(), dev))
                        dialog = new LoadDialog(context, R.string.adding);
                }
                break;
        }
    }
}
