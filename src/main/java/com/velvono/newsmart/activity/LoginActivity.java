/*
 * One screen handles both login and registration. A collapsible registration block is either 0
 * high or a 150 dp maximum, and that height decides which mode signIn and change act in. Login,
 * registration, code requests and WeChat login each go through HttpUtil with handler hdr, and a
 * LoadDialog opens only when the call is accepted. The dialog field also blocks a second request
 * until the reply in message 1, 2, 3 or 8 closes it. Message 0 runs a once-per-second countdown
 * that keeps the code button disabled.
 */
package com.velvono.newsmart.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MConfig;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.utils.WXUtil;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends Activity implements View.OnClickListener, WXUtil.CallBack {
    private Context context;
    private EditText nameEdit, passwordEdit, nickEdit, repeatEdit, codeEdit;
    private View registerLyt;
    private TextView forget, register;
    private Button obtain;
    private Button signIn;
    /**
     * Expanded height of the registration block in pixels, set from 150 dp in onCreate; change and
     * signIn compare the live height against 0 and this value.
     */
    private int height = 0;
    /**
     * Seconds left before another code can be requested; it is reset to 60 each time a code is
     * sent.
     */
    private int wait = 60;
    private Handler hdr = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0://更新获取验证码按钮
                    // The value drops before the check, so from 60 the button shows 59, 58 … 1,
                    // and the tick that reaches 0 re-enables it about 60 seconds after sending.
                    wait--;
                    if(wait > 0) {
                        obtain.setText(String.format(context.getString(R.string.obtain_wait), wait));
                        // Each tick schedules the next one; onDestroy removes pending 0 messages
                        // so the chain stops with the screen.
                        hdr.sendEmptyMessageDelayed(0, 1000);
                    }else{
                        obtain.setEnabled(true);
                        obtain.setText(R.string.obtain);
                    }
                    break;
                case 2://获取验证码返回
                {
                    // Setting dialog back to null reopens the gate that onClick and signIn check
                    // before they send another request.
                    if(dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if (msg.arg1 == 0) {
                        HintDialog.showToast(context, R.string.send_suc, null);
                        wait = 60;
                        obtain.setEnabled(false);
                        // Starts the countdown at once, so the first tick shows 59.
                        hdr.sendEmptyMessage(0);
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.send_fail, error);
                    }
                    break;
                }
                case 1://注册返回
                {
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if (msg.arg1 == 0) {
                        HintDialog.showToast(context, R.string.reg_suc, null);
                        // After a successful registration the block collapses back to login mode,
                        // and the typed fields are not cleared.
                        change();
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.reg_fail, error);
                    }
                    break;
                }
                case 8:
                // Messages 8 and 3 share the same handling.
                case 3://登录返回
                {//跳转到主界面
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if (msg.arg1 == 0) {
                        HintDialog.showToast(context, R.string.login_suc, null);
                        Intent intent = new Intent(context, MainActivity.class);
                        MConfig.auto_refresh = false;
                        // The guide flag is true only when GateContainer reports no family.
                        intent.putExtra("show_guide", !GateContainer.getInstance(context).hasFamily());
                        startActivity(intent);
                        finish();
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.login_fail, error);
                    }
                }
            }
        }
    };
    /**
     * Non-null while a request is pending; every sender checks it, so taps during a pending
     * request send nothing.
     */
    private LoadDialog dialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        registerLyt = findViewById(R.id.lyt_register);
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordET);
        nickEdit = (EditText) findViewById(R.id.edit_nick);
        repeatEdit = (EditText) findViewById(R.id.pwd_repeat);
        codeEdit = (EditText) findViewById(R.id.codeET);
        obtain = (Button) findViewById(R.id.obtain);
        signIn = (Button)findViewById(R.id.signInBtn);
        forget = (TextView)findViewById(R.id.forgetText);
        register = (TextView)findViewById(R.id.registerText);

        String phone = UserInfo.getInstance(context).getPhone();
        // Only an 11-character stored phone is filled in, which is also the minimum length
        // required before any request.
        if(phone.length() == 11){
            nameEdit.setText(phone);
        }

        forget.setOnClickListener(this);
        register.setOnClickListener(this);
        obtain.setOnClickListener(this);
        signIn.setOnClickListener(this);

        findViewById(R.id.wx_login).setOnClickListener(this);
        findViewById(R.id.qq_login).setOnClickListener(this);


        height = Util.convertDpToPixel(this, 150);
        Logcat.v("registerLyt max height="+height);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hdr.removeMessages(0);
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.wx_login://微信登录
            {
                // This activity is passed as the WXUtil.CallBack, and its onLogin method below
                // forwards the code.
                WXUtil.getInstance(this).wxLogin(this);
                break;
            }
            case R.id.obtain://获取验证码
            {
                String phone = nameEdit.getText().toString().trim();
                // Fewer than 11 characters is rejected; longer input is sent as typed.
                if(phone.length() < 11){
                    HintDialog.showToast(context, R.string.phone_error, null);
                    break;
                }
                List<NameValuePair> pairs = new ArrayList<>();
                pairs.add(new BasicNameValuePair("phone", phone));
                // One request at a time: the dialog is created only when HttpUtil accepts the
                // call, and it stays open until message 2 closes it.
                if(dialog == null){
                    if(HttpUtil.getInstance(context).getCode(hdr, pairs)){
                        dialog = new LoadDialog(context, R.string.sending);
                    }
                }
                break;
            }
            case R.id.registerText:
            {
                change();
                break;
            }
            case R.id.signInBtn:
            {//注册/登录
                signIn();
                break;
            }
            case R.id.forgetText://忘记密码
                Intent i = new Intent(context, ForgetActivity.class);
                startActivity(i);
                break;
        }
    }
    /**
     * Clears the whole task and opens login in its place; NEW_TASK also allows a context that is
     * not an activity.
     */
    public static void toLogin(Context context){
        Logcat.e("LoginActivity reLogin");
        //转为登录界面
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
    //切换注册界面与登录界面
    private void change(){
        // The height is the mode: 0 means login, height means registration, and any value between
        // means startAnim is still running, so the call is ignored.
        int curHeight = registerLyt.getHeight();
        Logcat.d("registerLyt height="+curHeight);
        if(curHeight == 0){//当前折叠，需展开，切换登录界面为注册界面
            startAnim(0, height);
            register.setText(R.string.to_login);
            signIn.setText(R.string.register);
            forget.setVisibility(View.GONE);
            findViewById(R.id.lyt_other_hint).setVisibility(View.GONE);
            findViewById(R.id.lyt_other_login).setVisibility(View.GONE);
        }else if(curHeight == height){//当前展开，需折叠，切换注册界面为登录界面
            startAnim(height, 0);
            register.setText(R.string.register);
            signIn.setText(R.string.sign_in);
            forget.setVisibility(View.VISIBLE);
            findViewById(R.id.lyt_other_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lyt_other_login).setVisibility(View.VISIBLE);
        }else{//正在执行动画
            Logcat.e("runing anim! wait");
            return;
        }
    }
    //改变注册界面的高度，实现折叠与展开
    private void startAnim(int start, int end){
        ValueAnimator anim = ValueAnimator.ofInt(start, end);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                // Setting the layout params on every frame and requesting layout changes the real
                // height, which change and signIn later read back.
                registerLyt.getLayoutParams().height = value.intValue();
                registerLyt.requestLayout();
            }
        });
        anim.setDuration(600);
        anim.start();
    }
    //注册/登录
    private void signIn(){
        String phone = nameEdit.getText().toString().trim();
        // These checks apply in both modes: the phone needs at least 11 characters and the
        // password at least 6.
        if(phone.length() < 11){
            HintDialog.showToast(context, R.string.phone_error, null);
            return;
        }
        String pwd = passwordEdit.getText().toString().trim();
        if(pwd.length() < 6){
            HintDialog.showToast(context, R.string.pwd_error, null);
            return;
        }
        Logcat.v("name="+phone);
        //当前状态
        int curHeight = registerLyt.getHeight();
        Logcat.d("registerLyt height="+curHeight);
        // Heights in mid-animation match neither branch, so pressing the button during the switch
        // does nothing.
        if(curHeight == 0){//当前折叠，需登录
            if(dialog == null) {
                if(HttpUtil.getInstance(context).login(hdr, phone, pwd)){
                    dialog = new LoadDialog(context, R.string.logining);
                }
            }
        }else if(curHeight == height){//当前展开，需要注册
            String nick = nickEdit.getText().toString().trim();
            if(nick.isEmpty()){
                HintDialog.showToast(context, R.string.name_error, null);
                return;
            }
            // The limit counts bytes in the default charset, not characters, so e.g. 10 characters
            // of 3 bytes each make 30 bytes and are refused.
            if(nick.getBytes().length > 29){
                HintDialog.showToast(context, R.string.length_error, null);
                return;
            }
            String repeat = repeatEdit.getText().toString().trim();
            // On a mismatch both password fields are cleared so the user must type them again.
            if(!pwd.equals(repeat)){
                HintDialog.showToast(context, R.string.repeat_error, null);
                passwordEdit.setText("");
                repeatEdit.setText("");
                return;
            }
            String code = codeEdit.getText().toString().trim();
            if(code.length() < 6){
                HintDialog.showToast(context, R.string.code_error, null);
                return;
            }
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("phone", phone));
            pairs.add(new BasicNameValuePair("pwd", pwd));
            pairs.add(new BasicNameValuePair("nickname", nick));
            // pwd2 is filled from pwd, which already equals the repeat field at this point.
            pairs.add(new BasicNameValuePair("pwd2", pwd));
            pairs.add(new BasicNameValuePair("code", code));
            if(dialog == null){
                if(HttpUtil.getInstance(context).register(hdr, pairs)){
                    dialog = new LoadDialog(context, R.string.reging);
                }
            }
        }
    }

    @Override
    public void onLogin(String code) {
        if(dialog == null) {
            if(HttpUtil.getInstance(context).wxLogin(hdr, code)){
                dialog = new LoadDialog(context, R.string.logining);
            }
        }
    }
}
