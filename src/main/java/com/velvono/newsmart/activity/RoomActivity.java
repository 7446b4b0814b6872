/*
 * Lists the family's rooms from GateContainer in a swipe-menu list: swiping a row shows edit and
 * delete buttons, and the add button opens CreateRoomActivity. Renaming and deleting go through
 * HttpUtil, which is given the handler hdr; results come back as what 31 for delete or 32 for
 * rename, with arg1 as the result code and obj as the message. The dialog field marks a request in
 * progress: a new one starts only while it is null, and it is set only when HttpUtil reports that
 * the request was sent. onResume reloads the list so rooms created in CreateRoomActivity show up
 * on return.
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
import com.velvono.newsmart.adapter.RoomAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.RoomItem;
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

/**
 * 描述：显示房间列表
 */

public class RoomActivity extends Activity implements View.OnClickListener {
    
    private Context context;
    private RoomAdapter adapter;
    /**
     * Non-null while a rename or delete is pending; a new request is blocked until the handler
     * clears it.
     */
    private LoadDialog dialog = null;
    /**
     * The shared store for the room list and family id; both requests send its family id.
     */
    private GateContainer gateC = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        context = this;
        gateC = GateContainer.getInstance(context);
        
        ((TextView) findViewById(R.id.titleText)).setText(R.string.menu_room);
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
        // Reloads the rooms each time the activity returns to the front, for example after
        // CreateRoomActivity closes.
        if (adapter != null)
            adapter.setList(gateC.getRooms());
    }
    
    private void initView() {
        SwipeMenuListView listView = (SwipeMenuListView) findViewById(R.id.listView);
        adapter = new RoomAdapter(context, (View) findViewById(R.id.txt_hint));
        listView.setAdapter(adapter);
        
        // 新增一个滑动菜单，用来设置listview的每一个item的滑动样式
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            
            // The edit button is added before the delete button; that order sets index 0 and 1 in
            // onMenuItemClick.
            @Override
            public void create(SwipeMenu menu) {
                // 创建编辑itme
                SwipeMenuItem editItem = new SwipeMenuItem(context.getApplicationContext());
                editItem.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.blue)));
                // Each button is 60 dp wide, converted to pixels for the current screen.
                editItem.setWidth(Util.dp2px(context, 60));
                editItem.setIcon(R.drawable.edit);
                menu.addMenuItem(editItem);
                // 创建删除itme
                SwipeMenuItem deleteItem = new SwipeMenuItem(context.getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.red))); // 背景
                deleteItem.setWidth(Util.dp2px(context, 60)); // 宽度
                deleteItem.setIcon(R.drawable.ic_delete);
                menu.addMenuItem(deleteItem);
            }
        };
        
        // 需要连接滑动菜单与listview
        listView.setMenuCreator(creator);
        // Tapping a row only shows the oper_hint toast; changes are made through the swipe
        // buttons.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HintDialog.showToast(context, R.string.oper_hint, null);
            }
        });
        
        // 设置滑动菜单item点击事件
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            // Index是菜单listview中的item的下标  
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                Logcat.v("onMenuItemClick pos=" + position + " index=" + index);
                // If the adapter has no room at this position, nothing happens.
                final RoomItem item = adapter.getItem(position);
                if (item == null)
                    return false;
                switch (index) {
                    case 0:
                        // The dialog opens with the current name filled in, and its text is read
                        // when it is dismissed.
                        final EditDialog dlg = new EditDialog(context, item.getName());
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Logcat.v("EditDialog onDismiss");
                                String name = dlg.getName();
                                // A rename is sent only if the new name is not empty, differs from
                                // the current one and no other request is pending; for example,
                                // dismissing with the name unchanged sends nothing.
                                if (!name.isEmpty() && !name.equals(item.getName()) && RoomActivity.this.dialog == null) {
                                    // The loading dialog appears only when renameRoom returns
                                    // true; on false nothing is pending and dialog stays null.
                                    if (HttpUtil.getInstance(context).renameRoom(hdr, item.getName(), name, gateC.getFamilyId()))
                                        RoomActivity.this.dialog = new LoadDialog(context, R.string.renaming);
                                }
                            }
                        });
                        break;
                    case 1:
                        // Delete asks for confirmation, with the room name in the question.
                        HintDialog.showAsk(context, R.string.is_del_room, item.getName(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (RoomActivity.this.dialog == null) {
                                    if (HttpUtil.getInstance(context).delRoom(hdr, item.getName(), gateC.getFamilyId()))
                                        RoomActivity.this.dialog = new LoadDialog(context, R.string.deleting);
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
                startActivity(new Intent(this, CreateRoomActivity.class));
                break;
        }
    }
    
    /**
     * Receives HttpUtil results on the UI thread, where it is created; each case closes the
     * loading dialog first so a new request can start.
     */
    private Handler hdr = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 31: {//删除房间
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if (msg.arg1 == 0) {//  code = 0 删除成功
                        HintDialog.showToast(context, R.string.delete_suc, null);
                        // After a delete the adapter is given a fresh list from GateContainer.
                        if (adapter != null)
                            adapter.setList(gateC.getRooms());
                    }
                    else if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                        new LogoutDialog(context, (String) msg.obj);
                    }
                    else {
                        // For example, code 3 with message "x" gives "code:3,msg:x".
                        String hint = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.delete_fail, hint);
                    }
                }
                break;
                case 32: {//重命名房间
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if (msg.arg1 == 0) {//  code = 0 重命名成功
                        HintDialog.showToast(context, R.string.rename_suc, null);
                        // After a rename the adapter is only told to redraw; it keeps the list it
                        // already holds.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                        new LogoutDialog(context, (String) msg.obj);
                    }
                    else {
                        String hint = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.rename_fail, hint);
                    }
                }
                break;
            }
        }
    };
    
}
