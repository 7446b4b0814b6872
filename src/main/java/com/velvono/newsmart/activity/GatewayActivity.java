/*
 * Lists the user's gateways from the GateContainer singleton in a swipe list, where each row
 * offers reset, edit and delete actions. Reset requires admin rights and a delay chosen in
 * ResetDialog, and is sent through CnetMqtt; rename and delete go through HttpUtil. All three pass
 * hdr, whose what 101, 27 and 26 branches close the shared LoadDialog and report the result.
 * Because every action checks the same dialog field, only one operation can run at a time.
 * onResume reloads the list from gateC, so changes made while another screen, such as
 * BindGatewayActivity, was open appear on return.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.GatewayAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.utils.swipemenulistview.SwipeMenu;
import com.velvono.newsmart.utils.swipemenulistview.SwipeMenuCreator;
import com.velvono.newsmart.utils.swipemenulistview.SwipeMenuItem;
import com.velvono.newsmart.utils.swipemenulistview.SwipeMenuListView;
import com.velvono.newsmart.view.EditDialog;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;
import com.velvono.newsmart.view.ResetDialog;

public class GatewayActivity extends Activity implements View.OnClickListener{
    private Context context;
    private GateContainer gateC = null;
    private GatewayAdapter adapter;

    private LoadDialog dialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway);
        context = this;

        gateC = GateContainer.getInstance(context);

        ((TextView)findViewById(R.id.titleText)).setText(R.string.menu_gate);
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        backBtn.setVisibility(View.VISIBLE);
        View addBtn = findViewById(R.id.addBtn);
        addBtn.setOnClickListener(this);
        addBtn.setVisibility(View.VISIBLE);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adapter != null) {
            // Re-reads the gateway list each time the screen becomes visible, not only on first
            // creation.
            adapter.setList(gateC.getGates());
        }
    }

    private void initView() {
        SwipeMenuListView listView = (SwipeMenuListView)findViewById(R.id.listView);
        adapter = new GatewayAdapter(context, (View) findViewById(R.id.txt_hint));
        listView.setAdapter(adapter);
        // Create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "reset" item
                SwipeMenuItem resetItem = new SwipeMenuItem(context.getApplicationContext());
                resetItem.setBackground(new ColorDrawable(ContextCompat.getColor(GatewayActivity.this, R.color.txt_green)));
                // The 60 dp width is converted to pixels for the current screen density, so each
                // button has the same physical size on any device.
                resetItem.setWidth(Util.dp2px(context, 60));
                resetItem.setIcon(R.drawable.reset);
                menu.addMenuItem(resetItem);
                // create "edit" item
                SwipeMenuItem editItem = new SwipeMenuItem(context.getApplicationContext());
                editItem.setBackground(new ColorDrawable(ContextCompat.getColor(GatewayActivity.this, R.color.blue)));
                editItem.setWidth(Util.dp2px(context, 60));
                editItem.setIcon(R.drawable.edit);
                menu.addMenuItem(editItem);
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(context.getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(ContextCompat.getColor(GatewayActivity.this, R.color.red)));
                deleteItem.setWidth(Util.dp2px(context, 60));
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);

        // set item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                // Tapping a row only shows a hint; every action is reached by swiping.
                HintDialog.showToast(context, R.string.oper_hint, null);
            }
        });

        // set menu item click listener
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int pos, SwipeMenu menu, int index) {
                Logcat.v("onMenuItemClick pos=" + pos + " index=" + index);
                final GateItem item = adapter.getItem(pos);
                // If the adapter has no item at pos, the click is ignored.
                if(item == null) {
                    return false;
                }
                switch (index) {
                    case 0:
                        // Only reset is limited to admins; rename and delete are offered to every
                        // user.
                        if(gateC.getIsAdmin()) {
                            new ResetDialog(context, new ResetDialog.CallBack() {
                                @Override
                                public void onSet(int delay) {
                                    // Unlike rename and delete, the LoadDialog is shown before
                                    // sending, whatever sendMSG does. The guard therefore stays
                                    // set until an hdr branch closes the dialog.
                                    if(dialog == null) {
                                        dialog = new LoadDialog(context, R.string.resetting);
                                        CnetMqtt.getInstance(context).sendMSG(hdr, 5, item.getName(), item.getPub(), item.factory(delay), 10);
                                    }
                                }
                            });
                        } else {
                            HintDialog.showHint(context, R.string.not_admin, null);
                        }
                        break;
                    case 1:
                        final EditDialog dlg = new EditDialog(context, item.getName());
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface di) {
                                Logcat.v("EditDialog onDismiss");
                                // Dismissing with an empty name, or with the current name, sends
                                // nothing. For example, closing the dialog on the name "Home"
                                // unchanged makes no request.
                                String name = dlg.getName();
                                if(name.isEmpty() || name.equals(item.getName())) {
                                    return;
                                }
                                if(dialog == null) {
                                    // The request carries the gate id, not the name, so the server
                                    // identifies the gateway even while it is being renamed.
                                    if (HttpUtil.getInstance(context).renameGate(hdr, item.getGateId(), name)) {
                                        dialog = new LoadDialog(context, R.string.renaming);
                                    }
                                }
                            }
                        });
                        break;
                    case 2:
                        HintDialog.showAsk(context, R.string.is_del_gate, item.getName(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Runs only from the confirm button of the ask dialog; the null
                                // last argument gives the other choice no action.
                                if(dialog == null) {
                                    if (HttpUtil.getInstance(context).delGate(hdr, item.getGateId())) {
                                        dialog = new LoadDialog(context, R.string.deleting);
                                    }
                                }
                            }
                        }, null);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.addBtn:
                startActivity(new Intent(this, BindGatewayActivity.class));
                break;
        }
    }

    private Handler hdr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    // Clears CnetMqtt status and removes any other queued 101 messages, so a
                    // duplicate reply is not processed again.
                    CnetMqtt.getInstance(context).clearStatus();
                    hdr.removeMessages(101);
                    // The result is shown only while a dialog is open, so a 101 arriving after the
                    // dialog has closed is handled silently.
                    if(dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                        // A positive arg1 is used as a string resource id to toast; otherwise
                        // msg.obj is shown as the error text.
                        if(msg.arg1 > 0) {
                            HintDialog.showToast(context, msg.arg1, null);
                        } else {
                            HintDialog.showHint(context, R.string.link_opt_error, (String) msg.obj);
                        }
                    }
                    break;
                case 26:
                    if(dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if(msg.arg1 == 0) {
                        HintDialog.showToast(context, R.string.delete_suc, null);
                        if(adapter != null) {
                            // After a delete, the full list is reloaded from gateC.
                            adapter.setList(gateC.getGates());
                        }
                    } else if(msg.arg1 == 50000 || msg.arg1 == 50011) {
                        new LogoutDialog(context, (String) msg.obj);
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.delete_fail, error);
                    }
                    break;
                case 27:
                    if(dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if(msg.arg1 == 0) {
                        HintDialog.showToast(context, R.string.rename_suc, null);
                        if(adapter != null) {
                            // After a rename, the existing rows are redrawn without re-reading
                            // gateC, unlike after a delete.
                            adapter.notifyDataSetChanged();
                        }
                    } else if(msg.arg1 == 50000 || msg.arg1 == 50011) {
                        new LogoutDialog(context, (String) msg.obj);
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.rename_fail, error);
                    }
                    break;
            }
        }
    };
}
