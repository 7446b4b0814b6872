/*
 * Lets the user pick one of the stored rooms for a device and binds the device to that room
 * through HttpUtil. The constructor shows the list only when rooms exist; otherwise a toast asks
 * the user to create one. A row tap starts the bind, shows a LoadDialog and closes the list at
 * once. hdr then receives the what-33 reply, which still works after the list is gone because it
 * only needs context, dev and the LoadDialog.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.RoomAdapter;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.RoomItem;
import com.velvono.newsmart.utils.HttpUtil;

import java.util.List;

public class SelectRoomDialog extends Dialog
{
    private Context context = null;
    private List<RoomItem> rooms = null;

    private Handler hdr = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 33) {
                if (dialog != null) {
                    dialog.closeDialog();
                    dialog = null;
                }
                // arg1 0 is success, and 50000 or 50011 open a LogoutDialog with msg.obj. Any
                // other code is shown with its text; for example, arg1 7 with obj "x" gives
                // "code:7,msg:x".
                if (msg.arg1 == 0) {
                    HintDialog.showToast(context, R.string.add_suc, dev.getName());
                } else if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                    new LogoutDialog(context, (String)msg.obj);
                } else {
                    String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                    HintDialog.showHint(context, R.string.add_fail, error);
                }
            }
        }
    };

    private LoadDialog dialog = null;

    private DevItem dev = null;

    public SelectRoomDialog(Context context, DevItem dev) {
        super(context, R.style.DialogStyle);
        // With a null device no field is set and the dialog is never shown.
        if (dev == null) return;

        this.context = context;
        this.dev = dev;

        GateContainer container = GateContainer.getInstance(context);
        rooms = container.getRooms();
        if (rooms.size() == 0) {
            HintDialog.showToast(context, R.string.create_room_hint, null);
        } else {
            // show() runs onCreate here, so context, dev and rooms must already be set.
            showDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select);

        TextView hint = findViewById(R.id.txt_hint);
        String s = String.format(context.getString(R.string.select_room_hint), dev.getName());
        hint.setText(s);

        ListView listView = findViewById(R.id.list);
        final RoomAdapter adapter = new RoomAdapter(context, rooms);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // A bind that is already pending is not started twice. The LoadDialog appears only
                // when bindDev returns true.
                if (dialog == null)
                {
                    boolean ok = HttpUtil.getInstance(context).bindDev(hdr, adapter.getItem(pos), dev);
                    if (ok) dialog = new LoadDialog(context, R.string.adding);
                }
                // The list closes on every tap, even when no bind was started.
                closeDialog();
            }
        });
    }

    private void showDialog() {
        if (!isShowing()) show();
    }

    private void closeDialog() {
        if (isShowing()) cancel();
    }
}
