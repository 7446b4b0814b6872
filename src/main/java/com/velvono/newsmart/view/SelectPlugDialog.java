/*
 * Lists a gate's plugs and lets the user push an update to one plug over MQTT, showing progress
 * until the gate reports an end. A tap reaches onClickPos through the adapter listener. That opens
 * an UpdateDialog and sends the update command with hdr as the reply target, and hdr then receives
 * what-101 messages for progress, completion or link error. The UpdateDialog field doubles as the
 * busy flag, and pos remembers which row to refresh once the update succeeds. After a successful
 * update the user may be asked to reboot the gate, and that command is sent from the confirmation
 * prompt.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.PlugAdapter;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.PlugItem;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;

public class SelectPlugDialog extends Dialog implements AdapterListener
{
    private Context context = null;
    private GateItem gate = null;
    private PlugAdapter adapter = null;

    /**
     * Created without a Looper argument, so it runs on the thread that built the dialog. For what
     * 101, arg1 at or below zero is a link error; otherwise arg2 above zero is a progress
     * percentage, zero is success and below zero is failure.
     */
    private Handler hdr = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 101) {
                if (msg.arg1 > 0) {
                	if (msg.arg2 > 0)
                	{
                        if (dialog != null) dialog.setProg(msg.arg2);
                        // obtainMessage(what, obj) leaves arg1 at 0. So if this delayed message is
                        // not removed within 30 s, it takes the link-error branch with the gate
                        // name as its text. CnetMqtt.parseMsg removes it before it sends the next
                        // report, so each report starts the 30 s again.
                        Message m = hdr.obtainMessage(101, gate.getName());
                        hdr.sendMessageDelayed(m, 30*1000);
                	}
                	else
                	{
                        // Ends the update: it clears CnetMqtt's status, drops any pending timeout
                        // so it cannot raise a second error later, and closes the progress dialog.
                        // Clearing the field lets onClickPos start another update.
                        CnetMqtt.getInstance(context).clearStatus();
                        hdr.removeMessages(101);
                        if (dialog != null) {
                            dialog.closeDialog();
                            dialog = null;
                       }
                       
                        String reason = (String)msg.obj;
                        // A missing reason becomes empty, and a non-empty one gets a leading
                        // newline so it sits on its own line under the message text.
                        if (reason == null) reason = "";
                        if (!reason.isEmpty()) reason = "\n" + reason;
                        if (msg.arg2 == 0)
                        {
                        	// Refreshes the row saved in pos when the update began; if the adapter
                        	// returns null, no hint is shown at all.
                        	PlugItem item = adapter.refresh(pos);
                        	if (item == null) return;
                        	String text = String.format(context.getString(R.string.update_suc), item.getNick(), reason);
                        	// A positive reset value asks the user to reboot the gate. Confirming
                        	// sends gate.reboot() to gate.getPub(), shows a toast and also closes
                        	// this plug list.
                        	if (item.getReset() > 0)
                        	{
                                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which) {
                                        CnetMqtt.getInstance(context).sendMSG(gate.getPub(), gate.reboot());
                                        HintDialog.showToast(context, R.string.rebooted, null);
                                        closeDialog();
                                    }
                                };
                                HintDialog.showAsk(context, R.string.need_reboot, text, callback, null);
                        	}
                        	else
                        	{
                                HintDialog.showHint(context, text);
                        	}
                        }
                        else
                        {
                        	HintDialog.showHint(context, R.string.update_fail, reason);
                        }
                	}
                } else {
                    // Link error, which includes the 30 s timeout armed above. It does the same
                    // teardown as the end of an update and then shows msg.obj under the link error
                    // text.
                    CnetMqtt.getInstance(context).clearStatus();
                    hdr.removeMessages(101);
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                   }
                    HintDialog.showHint(context, R.string.link_opt_error, (String)msg.obj);
                }
             }
        }
    };

    /**
     * Non-null only while an update is running; onClickPos checks it to refuse a second update.
     */
    private UpdateDialog dialog = null;

    /**
     * Adapter index of the plug being updated, read by the success branch of hdr to refresh that
     * row.
     */
    private int pos = -1;

    public SelectPlugDialog(Context context, GateItem gate)
    {
        super(context, R.style.DialogStyle);
        if (context instanceof Activity)
        {
            Logcat.v("SelectPlugDialog activity context");
        }
        else
        {
            // Without an Activity there is no activity window token, so the window gets an overlay
            // type picked by SDK level: application overlay from 26, toast on 19 to 22, and system
            // alert otherwise.
            int type;
            if (Build.VERSION.SDK_INT >= 26)
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else if ((Build.VERSION.SDK_INT >= 19) && (Build.VERSION.SDK_INT < 23))
                type = WindowManager.LayoutParams.TYPE_TOAST;
            else
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            StringBuilder sb = new StringBuilder();
            sb.append("SelectPlugDialog application context, need set ")
                    .append(type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST")
                    .append(" type=").append(type).append(" sdk=").append(Build.VERSION.SDK_INT);
            Logcat.e(sb.toString());
            this.getWindow().setType(type);
        }
        this.context = context;
        this.gate = gate;
        setCanceledOnTouchOutside(false);
        // show() runs onCreate at once, and onCreate reads context and gate, so both must be set
        // before this call.
        showDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select);

        TextView hint = findViewById(R.id.txt_hint);
        String s = String.format(context.getString(R.string.plug_update_hint), gate.getName(), gate.getGateId());
        hint.setText(s);

        ListView listView = findViewById(R.id.list);
        adapter = new PlugAdapter(context, gate.getPlugs());
        adapter.setListener(this);
        listView.setAdapter(adapter);
    }

    private void showDialog() {
        if (!isShowing()) show();
    }

    private void closeDialog() {
        if (isShowing()) cancel();
    }

    @Override
    public void onClickPos(int op, int p)
    {
    	PlugItem item = adapter.getItem(p);
    	if (item == null) return;
    	
        // op is ignored, and a tap while an update is running does nothing.
        if (dialog == null)
        {
        	pos = p;
        	Logcat.v("update plug pos=" + pos + " plug=" + item);
        	// The progress dialog is created before the command is sent, so the first progress
        	// report already finds it.
        	dialog = new UpdateDialog(context);
			CnetMqtt.getInstance(context).sendMSG(hdr, 7, gate.getName(), gate.getPub(), item.update(), 30);
		}
    }

    @Override
    public void onDragStart(View v, int p) {}

    @Override
    public void onRename(Object obj, String n) {}

    @Override
    public void onRemove(Object obj) {}
}
