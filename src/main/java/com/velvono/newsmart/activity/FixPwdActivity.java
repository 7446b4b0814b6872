/*
 * Lets the user change their password. onCreate wires the back and confirm buttons, fixPwd checks
 * the three fields and hands the request to HttpUtil together with hdr, and hdr reports the reply.
 * The dialog field acts as an in-flight flag: a request is sent only while it is null, it is set
 * once HttpUtil accepts the request, and the what-5 branch of hdr clears it. On success the user
 * is sent to LoginActivity.toLogin.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FixPwdActivity extends Activity implements View.OnClickListener{
    private Context context;
    private EditText oldEdit;
    private EditText passwordEdit;
    private EditText repeatEdit;

    /**
     * Non-null while a password change is outstanding; fixPwd sends nothing while it is set.
     */
    private LoadDialog dialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fix_pwd);

        context = this;
        ((TextView)findViewById(R.id.titleText)).setText(R.string.menu_fix);
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        backBtn.setVisibility(View.VISIBLE);

        oldEdit = (EditText)findViewById(R.id.edit_old);
        passwordEdit = (EditText)findViewById(R.id.passwordET);
        repeatEdit = (EditText)findViewById(R.id.pwd_repeat);

        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.btn_confirm:
                fixPwd();
                break;
        }
    }

    /**
     * Submits a password change. The old and new passwords must each
     * be at least 6 characters after trimming. Only their lengths are logged, never the values.
     */
    private void fixPwd() {
        String old_pwd = oldEdit.getText().toString().trim();
        String new_pwd = passwordEdit.getText().toString().trim();
        String repeat = repeatEdit.getText().toString().trim();

        Logcat.v("old_pwd length=" + old_pwd.length() + " new_pwd length=" + new_pwd.length()
                + " repeat length=" + repeat.length());
        // The repeat field has no length check of its own; any mismatch with new_pwd is caught
        // below. For example, "abc12" (5 characters) is rejected here.
        if(old_pwd.length() < 6 || new_pwd.length() < 6) {
            HintDialog.showToast(context, R.string.pwd_error, null);
            return;
        }
        // Reusing the old password clears only the two new-password fields, so the old one need
        // not be retyped.
        if(old_pwd.equals(new_pwd)) {
            passwordEdit.setText("");
            repeatEdit.setText("");
            HintDialog.showToast(context, R.string.fix_pwd_error, null);
        } else if(!new_pwd.equals(repeat)) {
            HintDialog.showToast(context, R.string.repeat_error, null);
            passwordEdit.setText("");
            repeatEdit.setText("");
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>() ;
            params.add(new BasicNameValuePair("oldPwd", old_pwd));
            params.add(new BasicNameValuePair("newPwd", new_pwd));
            // newPwd2 carries new_pwd, since repeat has already been shown equal to it.
            params.add(new BasicNameValuePair("newPwd2", new_pwd));
            // The loading dialog is created only when HttpUtil returns true, so a refused request
            // leaves dialog null and the user can press confirm again.
            if(dialog == null) {
                if (HttpUtil.getInstance(context).fixPwd(hdr, params)) {
                    dialog = new LoadDialog(context, R.string.setting);
                }
            }
        }
    }

    /**
     * The handler is created with the activity, so it runs replies on the thread that built the
     * activity.
     */
    private Handler hdr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 5 is acted on. Any such reply closes the dialog, which lets fixPwd send
            // again.
            if(msg.what == 5) {
                if(dialog != null) {
                    dialog.closeDialog();
                    dialog = null;
                }
                // arg1 0 means success; the user is then routed back through the login screen.
                if(msg.arg1 == 0) {
                    HintDialog.showToast(context, R.string.fix_pwd_suc, null);
                    LoginActivity.toLogin(context);
                } else if(msg.arg1 == 50000 || msg.arg1 == 50011) {
                    new LogoutDialog(context, (String) msg.obj);
                } else {
                    // Any other code is shown with its message, for example "code:3,msg:bad" for
                    // arg1 3.
                    String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                    HintDialog.showHint(context, R.string.fix_pwd_fail, error);
                }
            }
        }
    };
}
