/*
 * Resets a forgotten password using a phone number. The obtain button requests a verification
 * code, and the confirm button submits the phone, new password and code. One Handler, hdr,
 * receives both replies and its own countdown ticks: what 2 answers the code request, what 6
 * answers the password set, and what 0 is a self-posted tick that keeps obtain disabled after a
 * code is sent. The dialog field marks a request in flight; it is set only when HttpUtil accepts a
 * request, and either reply branch clears it.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgetActivity extends Activity implements View.OnClickListener{
    private Context context;
    private EditText nameEdit;
    private EditText passwordEdit;
    private EditText repeatEdit;
    private EditText codeEdit;
    private Button obtain;
    private Button confirm;

    /**
     * Seconds left in the obtain countdown; reset to 60 on each successful send and decremented by
     * each what-0 tick.
     */
    private int wait = 60;
    private LoadDialog dialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);

        context = this;
        ((TextView)findViewById(R.id.titleText)).setText(R.string.forget_password);
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        backBtn.setVisibility(View.VISIBLE);
        nameEdit = (EditText)findViewById(R.id.nameEdit);
        passwordEdit = (EditText)findViewById(R.id.passwordET);
        repeatEdit = (EditText)findViewById(R.id.pwd_repeat);
        codeEdit = (EditText)findViewById(R.id.codeET);

        obtain = (Button)findViewById(R.id.obtain);
        confirm = (Button)findViewById(R.id.btn_confirm);
        obtain.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so the delayed message no longer updates the obtain
        // button after the activity is gone.
        hdr.removeMessages(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.obtain:
                String phone  = nameEdit.getText().toString().trim();
                // Only the length is checked: "12345" is rejected, while any value of 11 or more
                // characters is sent.
                if(phone.length() < 11) {
                    HintDialog.showToast(context, R.string.phone_error, null);
                } else {
                    List<NameValuePair> params = new ArrayList<NameValuePair>() ;
                    params.add(new BasicNameValuePair("phone", phone));
                    params.add(new BasicNameValuePair("force", "1"));
                    // Shares the dialog guard with setPwd, so a code request and a password set
                    // never run at the same time.
                    if(dialog == null) {
                        if (HttpUtil.getInstance(context).getCode(hdr, params)) {
                            dialog = new LoadDialog(context, R.string.sending);
                        }
                    }
                }
                break;
            case R.id.btn_confirm:
                setPwd();
                break;
        }
    }

    /**
     * Submits the new password. Checks run in order: phone, password
     * length, repeat, code. Only a repeat mismatch clears the password fields.
     */
    private void setPwd() {
        String phone  = nameEdit.getText().toString().trim();
        // Repeats the obtain check, because the phone field can be edited after a code was
        // requested.
        if(phone.length() < 11) {
            HintDialog.showToast(context, R.string.phone_error, null);
            return;
        }

        String password = passwordEdit.getText().toString().trim();
        if(password.length() < 6) {
            HintDialog.showToast(context, R.string.pwd_error, null);
            return;
        }
        // The password itself is not logged, only its length.
        Logcat.v("name=" + phone + " pwd length=" + password.length());

        String repeat = repeatEdit.getText().toString().trim();
        // On a mismatch both password fields are cleared so they are retyped together; the phone
        // and code are kept.
        if(!password.equals(repeat)) {
            HintDialog.showToast(context, R.string.repeat_error, null);
            passwordEdit.setText("");
            repeatEdit.setText("");
        } else {
            String code = codeEdit.getText().toString().trim();
            // The code is checked only after the passwords match, so a short code is reported only
            // once the passwords agree.
            if(code.length() < 6) {
                HintDialog.showToast(context, R.string.code_error, null);
                return;
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>() ;
            params.add(new BasicNameValuePair("phone", phone));
            params.add(new BasicNameValuePair("pwd", password));
            params.add(new BasicNameValuePair("code", code));

            if(dialog == null) {
                if (HttpUtil.getInstance(context).setPwd(hdr, params)) {
                    // The dialog exists only if HttpUtil accepted the request; otherwise confirm
                    // stays usable at once.
                    dialog = new LoadDialog(context, R.string.setting);
                }
            }
        }
    }

    private Handler hdr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if(dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if(msg.arg1 == 0) {
                        HintDialog.showToast(context, R.string.send_suc, null);
                        // Worked through: wait is set to 60, the immediate tick lowers it to 59
                        // and shows 59, and each tick a second later lowers it again. The tick
                        // that reaches 0 re-enables obtain, about 59 seconds after the send.
                        wait = 60;
                        obtain.setEnabled(false);
                        // Sends the first tick without delay so the countdown text replaces the
                        // button label at once.
                        hdr.sendEmptyMessage(0);
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.send_fail, error);
                    }
                    break;
                case 0:
                    // countdown tick for the obtain-code button
                    wait--;
                    if(wait > 0) {
                        // obtain_wait is used as a format string that receives the remaining
                        // seconds.
                        obtain.setText(String.format(context.getString(R.string.obtain_wait), wait));
                        hdr.sendEmptyMessageDelayed(0, 1000L);
                    } else {
                        obtain.setEnabled(true);
                        obtain.setText(R.string.obtain);
                    }
                    break;
                case 6:
                    if(dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if(msg.arg1 == 0) {
                        HintDialog.showToast(context, R.string.set_suc, null);
                        // On success the screen closes and returns to whichever screen opened it.
                        finish();
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.set_fail, error);
                    }
                    break;
            }
        }
    };
}
