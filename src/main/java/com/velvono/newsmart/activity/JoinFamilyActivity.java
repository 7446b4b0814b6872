/*
 * Shows the family passed in the launching intent and lets the user send a join request for it,
 * using a circular progress button as the screen's state. The button's progress value is that
 * state: 0 is idle, a looping 1–99 animation means a request is pending, 100 is success and -1 is
 * failure. Each click acts on whichever state it finds. The request goes to HttpUtil together with
 * the handler, whose message 23 stops the animation and sets the final state; back presses are
 * refused while the animation runs.
 */
package com.velvono.newsmart.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.FamilyItem;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.dd.CircularProgressButton;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LogoutDialog;

public class JoinFamilyActivity extends  Activity{
    private Context context;
    /**
     * Read once from the "family" extra; the activity closes at once when it is absent, so later
     * code can rely on it being set.
     */
    private FamilyItem family = null;
    private CircularProgressButton startBtn;
    private  TextView hintTxt;
    /**
     * Fake progress: it reports no real progress and only loops until the handler's reply cancels
     * it.
     */
    private ValueAnimator anim;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("JoinFamilyActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family);
        context = this;
        //获取intent中的数据
        Intent intent = getIntent();
        if(intent != null){
            family = (FamilyItem) intent.getSerializableExtra("family");
        }
        Logcat.e("family=="+family);
        if(family == null){//没有数据，退出
            finish();
            return;
        }
        //初始化控件
        startBtn = (CircularProgressButton) findViewById(R.id.start);
        hintTxt = (TextView) findViewById(R.id.txt_hint);
        ((TextView)findViewById(R.id.name)).setText(family.getFamilyName());
        ((TextView)findViewById(R.id.admin)).setText(family.getAdminName()
                +" "+family.getAdminPhone());
        //初始化进度动画
        initAnim();
        //按钮点击设置
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is tested against 0, 100 and -1 only; values 1–99 mean a request is
                // pending and fall through with no action.
                if(startBtn.getProgress() == 0){//空闲
                    // The animation and the "joining" hint start only when HttpUtil accepted the
                    // request; on false the button stays at 0 so the user can tap again.
                    if(joinFamily()){//开始联网
                        Logcat.v("onclick startBtn start");
                        startBtn.setClickable(false);
                        anim.start();
                        hintTxt.setVisibility(View.VISIBLE);
                        hintTxt.setText(R.string.joining);
                        hintTxt.setTextColor(Color.BLUE);
                    }
                }else if(startBtn.getProgress() == 100){//加入成功
                    finish();//直接退出该界面
                }else if(startBtn.getProgress() == -1){//加入失败
                    hintTxt.setVisibility(View.GONE);
                    // Resetting to 0 makes the button idle again, so the next click sends a new
                    // join request.
                    startBtn.setProgress(0);
                }
            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("JoinFamilyActivity onDestroy");
        if(anim != null) {
            anim.cancel();
        }
    }
    @Override
    public void onBackPressed() {
        //联网中，返回按钮无效
        if(anim.isRunning()){
            HintDialog.showToast(context, R.string.joining, null);
        }else{//直接退出
            finish();
        }
    }
    private void initAnim(){
        // The range 1 to 99 keeps the button away from 0, 100 and -1, which the click listener
        // reads as idle, success and failure.
        anim  = ValueAnimator.ofInt(1, 99);
        anim.setDuration(1500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                // The same guard as the range: a value of 0 or 100 would switch the button to idle
                // or success while the request is still pending.
                if(value > 0 && value < 100)//设置进度
                    startBtn.setProgress(value);
            }
        });
        // With infinite restart the bar sweeps from 1 to 99 every 1500 ms until cancel() runs in
        // the handler or in onDestroy.
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);

    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 23://加入家庭返回
                    // Cancelling first freezes the bar, so no later animation frame overwrites the
                    // setProgress below.
                    anim.cancel();
                    // arg1 is the result code and 0 means success; any other code is shown
                    // together with msg.obj, e.g. arg1 50011 with obj "x" gives
                    // "code:50011,msg:x".
                    if(msg.arg1 == 0){
                        findViewById(R.id.hint).setVisibility(View.GONE);
                        hintTxt.setText(R.string.join_suc);
                        hintTxt.setTextColor(getResources().getColor(R.color.txt_green));
                        startBtn.setProgress(100);
                    }else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        hintTxt.setText(String.format(getString(R.string.join_fail),error));
                        hintTxt.setTextColor(Color.RED);
                        startBtn.setProgress(-1);
                        // These two codes also open a LogoutDialog that shows the server message.
                        if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                            new LogoutDialog(context, (String) msg.obj);
                        }
                    }
                    // Clicks are re-enabled in both outcomes: a tap after success closes the
                    // screen, and a tap after failure resets to idle.
                    startBtn.setClickable(true);
                    break;
            }
        }
    };
    /**
     * Returns whether HttpUtil accepted the request; the outcome itself arrives later as message
     * 23 on handler.
     */
    private boolean joinFamily() {
        if(!HttpUtil.getInstance(context).joinFamily(handler, family.get_id())){//返回false出错
            return false;
        }
        return true;
    }
}
