/*
 * Invites a user by phone number with a single CircularProgressButton, whose progress value drives
 * the flow: 0 is idle, 1 to 99 animates while the request runs, 100 follows success and -1 follows
 * failure. A click at 0 checks the number and sends it through HttpUtil.inviteUser with handler.
 * The looping animator then moves the progress until the what-35 reply cancels it and sets 100 or
 * -1. A click at 100 closes the screen, a click at -1 resets to idle, and back is refused while
 * the animation runs.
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

public class InviteActivity extends Activity {
    private Context context;
    private CircularProgressButton startBtn;
    private TextView hintTxt;
    private EditText nameEdit;
    private ValueAnimator anim;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 35:
                    // The animator is cancelled first so its update listener cannot overwrite the
                    // final 100 or -1 set below.
                    anim.cancel();
                    if(msg.arg1 == 0) {
                        findViewById(R.id.hint).setVisibility(View.GONE);
                        hintTxt.setText(R.string.invite_suc);
                        hintTxt.setTextColor(getResources().getColor(R.color.txt_green));
                        startBtn.setProgress(100);
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        hintTxt.setText(String.format(getString(R.string.invite_fail), error));
                        hintTxt.setTextColor(Color.RED);
                        startBtn.setProgress(-1);
                        // For arg1 50000 or 50011 the logout dialog is shown in addition to the
                        // failed button state.
                        if(msg.arg1 == 50000 || msg.arg1 == 50011) {
                            new LogoutDialog(context, (String) msg.obj);
                        }
                    }
                    // Makes the button clickable again so the next click either finishes (at 100)
                    // or resets (at -1).
                    startBtn.setClickable(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("InviteActivity onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_invite);

        startBtn = (CircularProgressButton)findViewById(R.id.start);
        hintTxt = (TextView)findViewById(R.id.txt_hint);
        nameEdit = (EditText)findViewById(R.id.edit_name);

        initAnim();
        startBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While the request runs, progress is between 1 and 99 and the button is not
                // clickable, so none of these branches applies.
                if(startBtn.getProgress() == 0) {
                    if(invite()) {
                        Logcat.v("onclick startBtn start");
                        // The button and the name field are locked only when invite() returns
                        // true; a rejected number or refused request leaves the screen idle at 0.
                        startBtn.setClickable(false);
                        anim.start();
                        hintTxt.setVisibility(View.VISIBLE);
                        hintTxt.setText(R.string.inviting);
                        hintTxt.setTextColor(Color.BLUE);
                        nameEdit.setEnabled(false);
                    }
                } else if(startBtn.getProgress() == 100) {
                    finish();
                } else if(startBtn.getProgress() == -1) {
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
        Logcat.v("InviteActivity onDestroy");
        // The animator repeats without end, so it is stopped here to end its updates of the
        // button.
        anim.cancel();
    }

    @Override
    public void onBackPressed() {
        if(anim.isRunning()) {
            HintDialog.showToast(context, R.string.inviting, null);
        } else {
            finish();
        }
    }

    private void initAnim() {
        // The range 1 to 99 keeps animated values away from the state values 0, 100 and -1 that
        // the click handler tests.
        anim = ValueAnimator.ofInt(1, 99);
        // Each cycle takes 1.5 seconds and restarts from 1, repeating until a reply or onDestroy
        // cancels it.
        anim.setDuration(1500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                if(value > 0 && value < 100) {
                    startBtn.setProgress(value);
                }
            }
        });
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
    }

    private boolean invite() {
        String name = nameEdit.getText().toString().trim();
        // Fewer than 11 characters is refused before any request; longer input is sent as typed.
        if(name.length() < 11) {
            HintDialog.showToast(context, R.string.phone_error, null);
            return false;
        }

        // Returns false when HttpUtil does not accept the request, so the button stays at progress
        // 0.
        if (!HttpUtil.getInstance(context).inviteUser(handler, name)) {
            return false;
        }
        return true;
    }


}
