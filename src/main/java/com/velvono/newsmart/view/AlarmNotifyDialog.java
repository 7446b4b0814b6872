/*
 * Shows an alarm prompt for a camera as soon as it is constructed, with the given text and two
 * buttons. When it is built from a context that is not an Activity, it switches its window to an
 * overlay type chosen by SDK level so that it can appear outside an activity. The go button opens
 * AlarmMsgActivity in a new task, passing the camera's name and device as extras, and then
 * dismisses the prompt. The other button only dismisses it.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.AlarmMsgActivity;
import com.velvono.newsmart.data.CameraDev;
import com.velvono.newsmart.utils.Logcat;

public class AlarmNotifyDialog extends Dialog {

    private Context context = null;
    private String content = null;
    private CameraDev camera = null;

    /**
     * A null camera makes the constructor return before it stores anything or calls show, so the
     * dialog stays hidden and its fields stay null.
     */
    public AlarmNotifyDialog(Context context, CameraDev camera, String content) {
        super(context, R.style.DialogStyle);
        if (camera == null) {
            return;
        }
        if (context instanceof Activity) {
            Logcat.v("AlarmNotifyDialog activity context");
        }
        else {
            // Window type by SDK level: 26 and up use TYPE_APPLICATION_OVERLAY, 19 to 22 use
            // TYPE_TOAST, and every other level, such as 23 to 25 or below 19, falls back to
            // TYPE_SYSTEM_ALERT.
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                type = WindowManager.LayoutParams.TYPE_TOAST;
            }
            else type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            Logcat.e("AlarmNotifyDialog application context, need set " + (type==WindowManager.LayoutParams.TYPE_SYSTEM_ALERT?"TYPE_SYSTEM_ALERT":"TYPE_TOAST") + " type=" + type + " sdk=" + Build.VERSION.SDK_INT);
            getWindow().setType(type);
        }
        // The fields must be set before showDialog, because show() runs onCreate, which reads
        // content, context and camera.
        this.context = context;
        this.content = content;
        this.camera = camera;
        showDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ask);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.app_name);

        TextView hint = findViewById(R.id.msg);
        hint.setText(content);

        Button yes = findViewById(R.id.btn_yes);
        yes.setText(R.string.go);
        yes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AlarmMsgActivity.class);
                intent.putExtra("title", camera.getName());
                intent.putExtra("device", camera.getDev());
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may be an application
                // context, as the overlay branch allows.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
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

    /**
     * This is public, so a caller holding the prompt can dismiss it; it does nothing when the
     * prompt is already hidden.
     */
    public void closeDialog() {
        if (isShowing()) cancel();
    }
}
