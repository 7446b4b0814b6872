/*
 * Has no screen of its own: each intent, whether it comes at creation or when the activity is
 * reused, goes to the SDK's handleIntent with this activity as the handler, and the activity
 * finishes right after. The SDK reports responses through onResp, and only login responses are
 * acted on.
 */
package com.velvono.newsmart.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.WXUtil;
import com.velvono.newsmart.view.HintDialog;

/**
 * 微信回调入口：登录成功把 code 交给 WXUtil 的回调，然后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXUtil.getInstance(this).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newer intent.
        setIntent(intent);
        WXUtil.getInstance(this).handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Logcat.v("WXEntryActivity onResp type=" + resp.getType() + " errCode=" + resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            // Success passes the authorisation code to WXUtil; any other result code only shows
            // the login-error toast.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WXUtil.getInstance(this).onLogin(((SendAuth.Resp) resp).code);
            } else {
                HintDialog.showToast(this, R.string.wx_login_error, null);
            }
        }
    }
}
