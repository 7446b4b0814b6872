/*
 * Lets the user name a new family and create it on the server. The name field is prefilled from
 * default_family with the user's nickname, and the button checks the name and sends it through
 * HttpUtil.createFamily, whose reply arrives as message 21. The button's progress holds the state:
 * 0 is ready, 1 to 99 while waiting, 100 after success so the next click closes the page, and -1
 * after failure so the next click resets it to 0.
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
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.dd.CircularProgressButton;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LogoutDialog;

//创建新家庭
public class CreateFamilyActivity extends Activity {

    private CircularProgressButton startBtn;
    private TextView hintTxt;
    private EditText nameEdit;
    private ValueAnimator anim;
    private Context context;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 21 is the createFamily reply; an arg1 of 0 means success, and anything
                // else is shown with its code and message.
                case 21:
                    // Cancelling the animation also ends the back-press block in onBackPressed.
                    anim.cancel();
                    if (msg.arg1 == 0) {
                        findViewById(R.id.hint).setVisibility(View.GONE);
                        hintTxt.setText(R.string.create_suc);
                        hintTxt.setTextColor(getResources().getColor(R.color.txt_green));
                        startBtn.setProgress(100);
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        hintTxt.setText(String.format(getString(R.string.create_fail), error));
                        hintTxt.setTextColor(Color.RED);
                        startBtn.setProgress(-1);
                        // Codes 50000 and 50011 also open a LogoutDialog with the server message.
                        if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                            new LogoutDialog(context, (String) msg.obj);
                        }
                    }
                    // Clicks were disabled when the request was sent; re-enabling them lets the
                    // 100 or -1 branch of the click handler run.
                    startBtn.setClickable(true);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("CreateFamilyActivity onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_create_family);
        startBtn = (CircularProgressButton) findViewById(R.id.start);
        hintTxt = (TextView) findViewById(R.id.txt_hint);
        nameEdit = (EditText) findViewById(R.id.edit_name);
        // The nickname is inserted into the default_family format string as its only argument.
        nameEdit.setText(String.format(getString(R.string.default_family), UserInfo.getInstance(context).getNick()));

        initAnim();

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createFamily() runs only when progress is 0; if it returns false the request was
                // not sent and the UI stays as it is.
                if (startBtn.getProgress() == 0 && createFamily()) {
                    Logcat.v("onclick startBtn start");
                    // Disabling clicks keeps a second request from being sent while the first is
                    // pending.
                    startBtn.setClickable(false);
                    anim.start();
                    hintTxt.setVisibility(View.VISIBLE);
                    hintTxt.setText(R.string.creating);
                    hintTxt.setTextColor(Color.BLUE);
                    nameEdit.setEnabled(false);
                } else if (startBtn.getProgress() == 100) {
                    finish();
                } else if (startBtn.getProgress() == -1) {
                    hintTxt.setVisibility(View.GONE);
                    nameEdit.setEnabled(true);
                    startBtn.setProgress(0);//重置
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("CreateFamilyActivity onDestroy");
        // The animation repeats forever, so it must be cancelled here or it keeps updating the
        // button.
        anim.cancel();
    }

    //创建家庭过程中强行返回时提示
    @Override
    public void onBackPressed() {
        if (anim.isRunning()) {
            HintDialog.showToast(context, R.string.creating, null);
        } else {
            finish();
        }
    }

    private void initAnim() {
        // The range 1 to 99 never hits 0, 100 or -1, which the click handler treats as states.
        anim = ValueAnimator.ofInt(1, 99);
        anim.setDuration(1500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                if (value > 0 && value < 100)
                    startBtn.setProgress(value);
            }
        });
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
    }

    //判断家庭名称是否符合要求
    private boolean createFamily() {
        String name = nameEdit.getText().toString().trim();
        // The limit counts bytes in the platform default charset, UTF-8 on Android, so 29 ASCII
        // letters pass but a 10-character Chinese name is 30 bytes and is rejected.
        int bytes = name.getBytes().length;
        Logcat.e("name=" + name + " len=" + name.length() + " bytes=" + bytes);
        // The name was trimmed, so a name made only of spaces is rejected as empty.
        if (name.isEmpty()) {
            HintDialog.showToast(context, R.string.name_error, null);
            return false;
        }

        //字节长度超限提示
        if (bytes > 29) {
            HintDialog.showToast(context, R.string.length_error, null);
            return false;
        }

        // False means the request was not sent; true means the reply will arrive as message 21.
        if (!HttpUtil.getInstance(context).createFamily(handler, name))
            return false;

        return true;
    }


}
