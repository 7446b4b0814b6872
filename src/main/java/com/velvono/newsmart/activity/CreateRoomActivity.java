/*
 * Collects a room name, sends a create-room request through HttpUtil and moves a
 * CircularProgressButton through idle, busy, done and failed states. A click at progress 0 checks
 * the name and, if the request is sent, starts a looping animator that fills the button from 1 to
 * 99. The result arrives on handler as message 30, which stops the animator and sets progress to
 * 100 or -1. The button's progress value is the shared state that decides what the next click
 * does, and the running animator decides what the back key does.
 */
package com.velvono.newsmart.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.dd.CircularProgressButton;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LogoutDialog;

public class CreateRoomActivity extends Activity {
    private Context context;
    private CircularProgressButton startBtn;
    private TextView hintTxt;
    private EditText nameEdit;
    /**
     * Repeats without end once started; only the result message and onDestroy cancel it.
     */
    private ValueAnimator anim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("CreateRoomActivity onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_create_room);

        startBtn = (CircularProgressButton) findViewById(R.id.start);
        hintTxt = (TextView) findViewById(R.id.txt_hint);
        nameEdit = (EditText) findViewById(R.id.edit_name);
        initAnim();

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the short-circuit &&, createRoom runs only at progress 0, so a click
                // at 100 or -1 never sends the request again; if it returns false nothing here
                // changes and the button stays idle.
                if (startBtn.getProgress() == 0 && createRoom()) {
                    Logcat.v("onclick startBtn start");
                    // Clicks stay blocked until the handler re-enables them, so the animator's
                    // values 1 to 99 never meet a click.
                    startBtn.setClickable(false);
                    anim.start();
                    hintTxt.setVisibility(View.VISIBLE);
                    hintTxt.setText(R.string.room_creating);
                    hintTxt.setTextColor(Color.BLUE);
                    nameEdit.setEnabled(false);
                } else if (startBtn.getProgress() == 100) {
                    finish();
                } else if (startBtn.getProgress() == -1) {
                    hintTxt.setVisibility(View.GONE);
                    nameEdit.setEnabled(true);
                    startBtn.setProgress(0);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("CreateRoomActivity onDestroy");
        // Stops the endless animator so its listener no longer updates the button once the
        // activity is gone.
        anim.cancel();
    }

    @Override
    public void onBackPressed() {
        // The animator runs only between sending the request and its result, so back is refused
        // while a request is pending.
        if (anim.isRunning()) {
            HintDialog.showToast(context, R.string.room_creating, null);
        } else {
            finish();
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 30: result of the create-room request, arg1 is the result code
            if (msg.what == 30) {
                anim.cancel();
                if (msg.arg1 == 0) {
                    findViewById(R.id.hint).setVisibility(View.GONE);
                    hintTxt.setText(R.string.room_create_suc);
                    hintTxt.setTextColor(getResources().getColor(R.color.txt_green));
                    startBtn.setProgress(100);
                } else {
                    String show = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                    hintTxt.setText(String.format(getString(R.string.room_create_fail), show));
                    hintTxt.setTextColor(Color.RED);
                    startBtn.setProgress(-1);

                    // For these two result codes a LogoutDialog is also opened, built with the
                    // message text in msg.obj.
                    if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                        new LogoutDialog(context, (String) msg.obj);
                    }
                }
                // Clickable again after either outcome, so the next click takes the branch for 100
                // or -1.
                startBtn.setClickable(true);
            }
        }
    };

    private void initAnim() {
        // With RESTART and INFINITE repeat the progress loops 1 to 99 every 1500 ms, never
        // reaching 100 or -1 by itself.
        anim = ValueAnimator.ofInt(1, 99);
        anim.setDuration(1500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                if (value > 0 && value < 100) {
                    startBtn.setProgress(value);
                }
            }
        });
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
    }

    private boolean createRoom() {
        String name = nameEdit.getText().toString().trim();
        // The limit counts encoded bytes, not characters: 29 ASCII letters pass and 30 are
        // refused, while multi-byte characters use up the limit faster.
        int bytes = name.getBytes().length;
        Logcat.e("name=" + name + " len=" + name.length() + " bytes=" + bytes);
        if (name.isEmpty()) {
            HintDialog.showToast(context, R.string.name_error, null);
            return false;
        } else if (bytes > 29) {
            HintDialog.showToast(context, R.string.length_error, null);
            return false;
        } else {
            // False here means the request was not sent, so onClick leaves the form as it was.
            if (!HttpUtil.getInstance(context).createRoom(handler, name))
                return false;
        }
        return true;
    }
}
