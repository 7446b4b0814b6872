/*
 * Asks whether to restore a gateway's backup, then sends the restore command through CnetMqtt and
 * reports the outcome. Confirming shows a LoadDialog, sends the command with the handler as its
 * reply target, and closes this prompt. The handler later receives message 101, closes the
 * LoadDialog and shows a success, failure or error hint. The LoadDialog field links the two steps,
 * because it is set only while a command awaits its reply. As with the alarm prompt, a context
 * that is not an Activity gets an overlay window type, and the dialog shows itself from the
 * constructor.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;

public class BackupDialog extends Dialog {

    private Context context = null;
    private GateItem gate = null;
    /**
     * Only message 101 is acted on. An arg1 above zero means a reply came back, and arg2 then
     * separates success (zero or more) from failure; otherwise obj carries the error text.
     */
    private Handler hdr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 101) {
                // The status is cleared and any further queued 101 messages are dropped, so one
                // command produces one hint.
                CnetMqtt.getInstance(context).clearStatus();
                hdr.removeMessages(101);
                if (dialog != null) {
                    dialog.closeDialog();
                    dialog = null;
                }
                if (msg.arg1 > 0) {//success
                    String tip = (String)msg.obj;
                    // A missing tip becomes empty, and a non-empty one gets a leading newline so
                    // that it sits on its own line under the result text.
                    if (tip == null) tip = "";
                    if (!tip.isEmpty()) tip = "\n" + tip;
                    if (msg.arg2 >= 0) {//success
                        HintDialog.showHint(context, R.string.recovery_suc, tip);
                    } else {
                        HintDialog.showHint(context, R.string.recovery_fail, tip);
                    }
                } else {//Command error
                    HintDialog.showHint(context, R.string.link_opt_error, (String)msg.obj);
                }
            }
        }
    };
    /**
     * Set from the confirm click until the reply is handled; null means no restore command is
     * pending.
     */
    private LoadDialog dialog = null;

    public BackupDialog(Context context, GateItem gate) {
        super(context, R.style.DialogStyle);
        if (context instanceof Activity) {
            Logcat.v("BackupDialog activity context");
        }
        else {
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                type = WindowManager.LayoutParams.TYPE_TOAST;
            }
            else type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            Logcat.e("BackupDialog application context, need set " + (type==WindowManager.LayoutParams.TYPE_SYSTEM_ALERT?"TYPE_SYSTEM_ALERT":"TYPE_TOAST") + " type=" + type + " sdk=" + Build.VERSION.SDK_INT);
            getWindow().setType(type);
        }
        this.context = context;
        this.gate = gate;
        // Touching outside does not dismiss the prompt.
        this.setCanceledOnTouchOutside(false);
        showDialog();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ask);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.app_name);
        TextView msg = findViewById(R.id.msg);
        // backup_hint is a format string filled with the gateway's name and then its id.
        msg.setText(String.format(context.getString(R.string.backup_hint), gate.getName(), gate.getGateId()));
        Button yes = findViewById(R.id.btn_yes);
        yes.setText(R.string.recovery_file);
        yes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check stops a second command from being sent while one is pending; the
                // prompt closes either way, and the reply still reaches the handler field.
                if (dialog == null) {
                    dialog = new LoadDialog(context, R.string.recovering);
                    CnetMqtt.getInstance(context).sendMSG(hdr, 8, gate.getName(), gate.getPub(), gate.recovery(), 30);
                }
                closeDialog();
            }
        });
        Button no = findViewById(R.id.btn_no);
        no.setText(R.string.next_time);
        no.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
