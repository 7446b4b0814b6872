/*
 * Single app-wide wrapper around the WeChat open SDK, registering the app id once when the
 * instance is built. wxLogin keeps one pending callback and sends an auth request; onLogin later
 * hands the code to that callback once and clears it, so a second wxLogin before the reply
 * replaces the first callback. wxShare sends the app name as text, and handleIntent passes
 * incoming intents to the SDK with the caller's handler.
 */
package com.velvono.newsmart.utils;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velvono.newsmart.BuildConfig;
import com.velvono.newsmart.R;

/**
 * 微信登录与分享。登录结果由 wxapi.WXEntryActivity 收到后经 onLogin 交给调用者。
 */
public class WXUtil {
    public interface CallBack {
        void onLogin(String code);
    }

    private static WXUtil instance = null;
    private final Context context;
    private final IWXAPI api;
    private CallBack callBack = null;

    public static synchronized WXUtil getInstance(Context ctx) {
        if (instance == null)
            instance = new WXUtil(ctx.getApplicationContext());
        return instance;
    }

    private WXUtil(Context ctx) {
        context = ctx;
        api = WXAPIFactory.createWXAPI(ctx, BuildConfig.WX_APP_ID, true);
        Logcat.v("WXUtil registerApp==>" + api.registerApp(BuildConfig.WX_APP_ID));
    }

    public void wxLogin(CallBack cb) {
        callBack = cb;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The timestamp makes each request's state differ from earlier ones.
        req.state = "login" + System.currentTimeMillis();
        Logcat.v("wxLogin sendReq==>" + api.sendReq(req));
    }

    /** scene 0 会话，1 朋友圈；分享应用名称文本 */
    public void wxShare(String type, int scene) {
        String text = context.getString(R.string.app_name);
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type plus a timestamp, so replies can be matched by their prefix.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        // 1 posts to the timeline; any other value sends to a chat session.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        Logcat.v("wxShare sendReq==>" + api.sendReq(req));
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return api.handleIntent(intent, handler);
    }

    public void onLogin(String code) {
        // Cleared before the call so a callback that starts a new login keeps its new callback.
        CallBack cb = callBack;
        callBack = null;
        if (cb != null)
            cb.onLogin(code);
    }
}
