/*
 * Edits one gateway scene: its name, its active time window, an ordered list of actions (device,
 * delay or notify) and a list of links, shown on two pager tabs. The scene comes in as a
 * serialized extra, and its gateway is looked up in GateContainer; if either is missing the
 * activity finishes at once. Sub-editors are started for result with request codes 0 (device
 * action), 1 (link), 2 (delay) and 3 (time), and onActivityResult merges their replies into the
 * adapters or the scene. Leaving or saving first runs fixCheck against the gateway's stored copy.
 * A save goes out through CnetMqtt with hdr as its handler, and hdr also drives auto-scroll while
 * an action is dragged past the list edges.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.ActionAdapter;
import com.velvono.newsmart.adapter.LinkAdapter;
import com.velvono.newsmart.data.ActionItem;
import com.velvono.newsmart.data.DelayAction;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.DeviceAction;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.LinkItem;
import com.velvono.newsmart.data.NotifyAction;
import com.velvono.newsmart.data.SceneItem;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.TouchListener;
import com.velvono.newsmart.view.DragListView;
import com.velvono.newsmart.view.EditDialog;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.NotifyDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.velvono.newsmart.view.ToastWindow;

import java.io.Serializable;
import java.util.List;

/**
 * Serves as the click listener for its own views, as the AdapterListener for both adapters, and as
 * the TouchListener for the drag list, so every event on this screen lands in this class.
 */
public class SceneActivity extends Activity implements View.OnClickListener, AdapterListener, TouchListener {
    private Context context;
    /**
     * Working copy being edited; fixCheck compares it against the copy the gateway holds under the
     * same scene id.
     */
    private SceneItem scene = null;
    private GateItem gate = null;

    /**
     * Set only when the action page is instantiated, so it, adapter and linkAdpt stay null until
     * the pager builds their pages.
     */
    private DragListView listView;
    private ActionAdapter adapter = null;
    private LinkAdapter linkAdpt = null;
    /**
     * Floating view of the dragged action row; getKind() > 0 marks that a drag is in progress.
     */
    private ToastWindow window = null;

    private TextView name;
    private TextView desc;
    /**
     * Non-null only while a save request is pending; saveScene uses it to block a second send.
     */
    private LoadDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.e("SceneActivity onCreate");
        setContentView(R.layout.activity_scene);
        context = this;
        Intent t = getIntent();
        if (t != null) {
            scene = (SceneItem) t.getSerializableExtra("scene");
        }
        Logcat.e("scene==" + scene);
        if (scene == null) {
            finish();
            return;
        }
        gate = GateContainer.getInstance(context).getGate(scene.getGateId());
        Logcat.e("gate==" + gate);
        if (gate == null) {
            finish();
            return;
        }
        window = ToastWindow.getInstance(context);

        TextView title = (TextView) findViewById(R.id.titleText);
        // A scene id of 0 gets the create title, and any other id gets the info title.
        if (scene.getSceneId() == 0) {
            title.setText(R.string.create_scene);
        } else {
            title.setText(R.string.scene_info);
        }

        View back = findViewById(R.id.backBtn);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);

        View save = findViewById(R.id.saveBtn);
        save.setOnClickListener(this);
        save.setVisibility(View.VISIBLE);

        // The scene type is used both as the image level and as an index into scene_tip_array, so
        // it must fall within that array's bounds.
        int type = scene.getType();
        name = (TextView) findViewById(R.id.name);
        name.setText(scene.getName());
        desc = (TextView) findViewById(R.id.txt_desc);
        refreshTime();
        ((ImageView) findViewById(R.id.img)).setImageLevel(type);
        String[] hints = context.getResources().getStringArray(R.array.scene_tip_array);
        ((TextView) findViewById(R.id.hint)).setText(hints[type]);

        findViewById(R.id.lyt_edit).setOnClickListener(this);
        findViewById(R.id.lyt_time).setOnClickListener(this);

        // The pager has two pages: position 0 holds the action list with its add buttons, and
        // position 1 holds the link list.
        final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        final String[] titles = {getString(R.string.action), getString(R.string.link)};
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Logcat.e("destroyItem=" + position + "==>" + object);
                // Skips removal when the pager hands back no page object.
                if (object == null) {
                    return;
                }
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Logcat.e("instantiateItem=" + position);
                View view;
                if (position == 0) {
                    // Assigns the listView field that onTouch and hdr scroll; the link page below
                    // uses a local of the same name, so the field always refers to the action
                    // list.
                    view = getLayoutInflater().inflate(R.layout.layout_action, null);
                    listView = (DragListView) view.findViewById(R.id.list_action);
                    listView.setListener(SceneActivity.this);
                    adapter = new ActionAdapter(context, scene.getActions(), gate);
                    listView.setAdapter(adapter);
                    adapter.setListener(SceneActivity.this);
                    view.findViewById(R.id.add_action).setOnClickListener(SceneActivity.this);
                    view.findViewById(R.id.add_notify).setOnClickListener(SceneActivity.this);
                    view.findViewById(R.id.add_delay).setOnClickListener(SceneActivity.this);
                } else {
                    view = getLayoutInflater().inflate(R.layout.layout_link, null);
                    ListView listView = (ListView) view.findViewById(R.id.list_link);
                    linkAdpt = new LinkAdapter(context, scene.getLinks(), gate);
                    listView.setAdapter(linkAdpt);
                    linkAdpt.setListener(SceneActivity.this);
                    view.findViewById(R.id.add_link).setOnClickListener(SceneActivity.this);
                }
                container.addView(view);
                return view;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        });
        pager.setPageMargin(0);
        pager.setCurrentItem(0);
        // With only two pages, a limit of 1 keeps both pages and their adapters alive once they
        // are built, so switching tabs does not recreate them.
        pager.setOffscreenPageLimit(1);
        PagerSlidingTabStrip indicator = (PagerSlidingTabStrip) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setMinimumWidth(200);
        indicator.setTabPaddingLeftRight(0);
        indicator.setShouldExpand(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.e("SceneActivity onDestroy");
        if (listView != null) {
            listView.setListener(null);
        }
        if (adapter != null) {
            adapter.setListener(null);
        }
        // Stops a running auto-scroll loop so that hdr does not keep scrolling a list that is
        // gone.
        hdr.removeMessages(-1);
        DY = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logcat.v("onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        if (resultCode == Activity.RESULT_OK && data != null) {

            // Codes 0 and 2 both return an ActionItem (from the device picker or the delay
            // editor). Code 1 returns a LinkItem, and code 3 returns a time window.
            switch (requestCode) {
                case 0:
                case 2:
                    ActionItem action = (ActionItem) data.getSerializableExtra("action");
                    if (action != null) {
                        Logcat.e("real action item=" + action);
                        // The index defaults to -1 when the reply carries none; onClickPos sends
                        // the edited item's position out under the same key when it opens an
                        // existing item.
                        adapter.add(action, data.getIntExtra("index", -1));
                    }
                    break;
                case 1:
                    LinkItem link = (LinkItem) data.getSerializableExtra("link");
                    if (link != null) {
                        Logcat.e("real link item=" + link);
                        linkAdpt.add(link, data.getIntExtra("index", -1));
                    }
                    break;
                case 3:
                    // Stores the new start and end on the scene, then redraws the summary line
                    // from it.
                    scene.setTime(data.getStringExtra("start"), data.getStringExtra("end"));
                    refreshTime();
                    break;
            }

        }
    }

    /**
     * Shows the scene's formatted time window, or the all-day text when the scene reports no time
     * (null).
     */
    private void refreshTime() {
        String time = scene.getTime(context);
        if (time == null) {
            desc.setText(R.string.all_day);
        } else {
            desc.setText(time);
        }
    }

    /**
     * Returns true when the working scene differs from the gateway's stored scene with the same
     * id. It checks in this order: missing stored copy, name, the four time fields, links, then
     * actions, and stops at the first difference.
     */
    private boolean fixCheck() {
        SceneItem stored = gate.getScene(scene.getSceneId());
        if (stored == null) {//新场景
            Logcat.e("new scene!!!");
            return true;
        }
        if (!stored.getName().equals(scene.getName())) {
            Logcat.e("scene name fixed!!!");
            return true;
        }
        // For example, a stored window of 8:00–18:00 against an edited start of 8:30 differs in
        // start minute, so this returns true.
        if (stored.getStartHour() != scene.getStartHour() || stored.getStartMin() != scene.getStartMin() ||
                stored.getEndHour() != scene.getEndHour() || stored.getEndMin() != scene.getEndMin()) {
            Logcat.e("scene time fixed!!!");
            return true;
        }
        List<LinkItem> links1 = stored.getLinks();
        List<LinkItem> links2 = scene.getLinks();
        if (links1.size() != links2.size()) {
            Logcat.e("scene link size fixed!!!");
            return true;
        }
        // The comparison goes pair by pair by position, so the same links in a different order
        // count as a change; the actions below are compared the same way.
        for (int i = 0; i < links1.size(); i++) {
            if (!links1.get(i).isEqual(links2.get(i))) {
                Logcat.e("scene link fixed!!!");
                return true;
            }
        }
        List<ActionItem> acs1 = stored.getActions();
        List<ActionItem> acs2 = scene.getActions();
        if (acs1.size() != acs2.size()) {
            Logcat.e("scene action size fixed!!!");
            return true;
        }
        for (int i = 0; i < acs1.size(); i++) {
            if (!acs1.get(i).isEqual(acs2.get(i))) {
                Logcat.e("scene action fixed!!!");
                return true;
            }
        }
        Logcat.i("same scene! ^_^");
        return false;
    }

    /**
     * Refuses to save unless the user is an admin and scene.isConfig() holds, then shows any
     * positive string id that sceneCheck returns as the reason to stop.
     */
    private void saveScene() {
        if (!GateContainer.getInstance(context).getIsAdmin()) {
            HintDialog.showHint(context, R.string.not_admin, null);
            return;
        }
        if (!scene.isConfig()) {
            HintDialog.showHint(context, R.string.scene_save, null);
            return;
        }
        int hint = scene.sceneCheck();
        if (hint > 0) {
            HintDialog.showHint(context, hint, null);
            return;
        }
        // While a save is in flight, dialog is set, so repeated taps do not send the update
        // command again; hdr's message 101 clears it.
        if (dialog == null) {
            dialog = new LoadDialog(context, R.string.saving);
            CnetMqtt.getInstance(context).sendMSG(hdr, 3, gate.getName(), scene.getTopic(), scene.updateCmd(), 10);
        }
    }

    @Override
    public void onBackPressed() {
        // Asks whether to save only when fixCheck finds a change; confirming runs saveScene, which
        // finishes only once hdr sees a successful reply, and declining discards the edits.
        if (fixCheck()) {
            HintDialog.showAsk(context, R.string.scene_hint, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveScene();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    /**
     * When the dialog is dismissed, its text is appended to the action list as a new NotifyAction,
     * and empty text adds nothing.
     */
    private void showNotifyDlg(String msg) {
        final NotifyDialog dlg = new NotifyDialog(context, msg);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logcat.v("NotifyDialog onDismiss");
                String msg = dlg.getMsg();
                if (msg.isEmpty()) {
                    return;
                }
                adapter.add(new NotifyAction(msg));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                onBackPressed();
                break;
            case R.id.saveBtn:
                // Saving an unchanged scene just closes the screen without sending anything.
                if (fixCheck()) {
                    saveScene();
                } else {
                    finish();
                }
                break;

            case R.id.lyt_edit:
                // The new name is applied only on dismissal, and only if it is non-empty and
                // differs from the current one.
                final EditDialog edit = new EditDialog(context, scene.getName());
                edit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Logcat.v("EditDialog onDismiss");
                        String str = edit.getName();
                        if (str.isEmpty() || str.equals(scene.getName())) {
                            return;
                        }
                        scene.setName(str);
                        name.setText(str);
                    }
                });
                break;
            case R.id.lyt_time:
                // Hands the current window to TimeActivity; its reply comes back under request
                // code 3.
                Intent t = new Intent(this, TimeActivity.class)
                        .putExtra("start_hour", scene.getStartHour())
                        .putExtra("start_min", scene.getStartMin())
                        .putExtra("end_hour", scene.getEndHour())
                        .putExtra("end_min", scene.getEndMin());
                startActivityForResult(t, 3);
                break;

            case R.id.add_action:
                t = new Intent(this, ActionSelActivity.class)
                        .putExtra("list", (Serializable) gate.getmDevs(1));
                startActivityForResult(t, 0);
                break;
            case R.id.add_link:
                // The link picker lists the devices from getmDevs(2) followed by the gateway's
                // locks.
                List<DevItem> list = gate.getmDevs(2);
                list.addAll(gate.getmDevsLock());
                t = new Intent(this, LinkSelActivity.class)
                        .putExtra("list", (Serializable) list);
                startActivityForResult(t, 1);
                break;
            case R.id.add_notify:
                // Allows one notify action per scene: when hasNotify() is already true, only a
                // hint is shown.
                if (scene.hasNotify()) {
                    HintDialog.showHint(context, R.string.notify_limit, null);
                } else {
                    showNotifyDlg("");
                }
                break;
            case R.id.add_delay:
                t = new Intent(this, DelayActivity.class);
                startActivityForResult(t, 2);
                break;
        }
    }

    @Override
    public void onDragStart(View view, int pos) {
        // Called by the drag list when a long press starts a drag; showing the row in window sets
        // getKind() above 0, and onTouch then takes over.
        window.showItem(view, pos);
    }

    @Override
    public void onClickPos(int type, int pos) {
        Intent t;
        switch (type) {
            case 0://Action
                ActionItem item = adapter.getItem(pos);
                if (item != null) {
                    if (item instanceof DeviceAction) {
                        t = new Intent(this, ActionSelActivity.class)
                                .putExtra("list", (Serializable) gate.getmDevs(1))
                                .putExtra("index", pos);
                        startActivityForResult(t, 0);
                    } else if (item instanceof DelayAction) {
                        t = new Intent(this, DelayActivity.class)
                                .putExtra("index", pos);
                        startActivityForResult(t, 2);
                    } else if (item instanceof NotifyAction) {
                        showNotifyDlg(item.getName());
                    }
                }
                break;
            case 1://Link
                List<DevItem> list = gate.getmDevs(2);
                list.addAll(gate.getmDevsLock());	// the locks, as when adding a link
                t = new Intent(this, LinkSelActivity.class)
                        .putExtra("list", (Serializable) list)
                        .putExtra("index", pos);
                startActivityForResult(t, 1);
                break;
        }
    }

    @Override
    public void onRemove(Object object) {

    }

    @Override
    public void onRename(Object object, String str) {

    }

    /**
     * Runs only during a drag. On release or cancel it stops scrolling and ends the drag.
     * Otherwise it starts auto-scroll at the list edges and moves the floating row.
     */
    @Override
    public void onTouch(MotionEvent event) {
        float y = event.getRawY();
        int action = event.getAction();
        // Example: with top=200 and bottom=1000, a finger at y=150 sets DY=-10 and starts the
        // scroll loop; moving back to y=500 stops it.
        if (window.getKind() > 0) {//已经进入编辑模式
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                hdr.removeMessages(-1);
                DY = 0;
                adapter.endDrag();
                window.hideItem();
            } else {
                // The list's screen bounds are measured on the first drag move and then kept for
                // the rest of the activity.
                if (top == -1 || bottom == -1) {
                    int[] location = new int[2];
                    listView.getLocationOnScreen(location);
                    top = location[1];
                    bottom = top + listView.getHeight();
                    Logcat.v("listview ty=" + top + " by=" + bottom);
                }
                if (y <= top) {
                    // The DY == 0 check starts the loop only once, so repeated moves past an edge
                    // never queue extra scroll messages.
                    if (DY == 0) {
                        DY = -10;
                        hdr.sendEmptyMessage(-1);
                    }
                } else if (y >= bottom) {
                    if (DY == 0) {
                        DY = 10;
                        hdr.sendEmptyMessage(-1);
                    }
                } else {
                    hdr.removeMessages(-1);
                    DY = 0;
                }
                window.updatepos(-1, (int) y);
                // The adapter gets the raw screen y so that it can work out where the dragged item
                // falls.
                adapter.cacul((int) y);
            }
        }
    }

    @Override
    public boolean interrupt() {
        return window.getKind() > 0;
    }

    /**
     * Auto-scroll step in pixels per tick: negative scrolls up, positive scrolls down, and 0 means
     * the loop is stopped.
     */
    private int DY = 0;
    private int top = -1;
    private int bottom = -1;
    /**
     * Message -1 is the self-reposting auto-scroll tick, and message 101 ends a pending save.
     */
    private Handler hdr = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    // Scrolls by DY pixels over 10 ms and then reposts itself every 10 ms until
                    // removeMessages(-1) is called.
                    listView.smoothScrollBy(DY, 10);
                    hdr.sendEmptyMessageDelayed(-1, 10);
                    break;
                case 101:
                    // Clears the connection status and any queued duplicate of this message before
                    // it acts; with no pending save dialog, the message is ignored.
                    CnetMqtt.getInstance(context).clearStatus();
                    hdr.removeMessages(101);
                    if (dialog == null) {
                        return;
                    }
                    dialog.closeDialog();
                    dialog = null;
                    // On success, arg1 is shown as a toast and the caller gets RESULT_OK.
                    // Otherwise msg.obj carries the text shown with the error hint, and the screen
                    // stays open.
                    if (msg.arg1 > 0) {//进入这里，那就是成功了=。=
                        HintDialog.showToast(context, msg.arg1, null);
                        setResult(RESULT_OK, null);
                        finish();
                    } else {
                        HintDialog.showHint(context, R.string.link_opt_error, (String) msg.obj);
                    }
                    break;
            }
        }

    };

}
