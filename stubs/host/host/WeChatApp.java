// Stand-in for the WeChat app (com.tencent.mm) on the Robolectric device: answers the OpenSDK's login requests and takes share requests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

public final class WeChatApp {
    private static final String PKG = "com.tencent.mm";

    private WeChatApp() {}

    /** Installs WeChat on the device, signed with the certificate the OpenSDK checks. */
    public static void install() throws Exception {
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo p = new PackageInfo();
        p.packageName = PKG;
        p.signatures = new Signature[]{new Signature((String) cert.get(null))};
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = PKG;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** The user consents to the app's login request: WeChat returns a code for this WeChat user. */
    public static void login(String unionid, String nickname) {
        answer(BaseResp.ErrCode.ERR_OK, CloudService.weixinCode(unionid, nickname));
    }

    /** The user refuses the app's login request. */
    public static void refuse() {
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
    }

    /** The app's next share request, as {shared text, scene}. */
    public static Object[] share() {
        SendMessageToWX.Req req = new SendMessageToWX.Req(request());
        return new Object[]{((WXTextObject) req.message.mediaObject).text, req.scene};
    }

    private static void answer(int err, String code) {
        SendAuth.Req req = new SendAuth.Req(request());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = err;
        resp.code = code;
        resp.state = req.state;
        resp.transaction = req.transaction;
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = app.getPackageName();
        a.content = "weixin://sendresp?appid=" + app.getPackageName();
        a.flags = MMessageActV2.Args.INVALID_FLAGS;
        a.bundle = b;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PKG;
            }
        }, a);
    }

    /** The extras of the next request the app sent to WeChat (other apps' screens started meanwhile are skipped). */
    private static Bundle request() {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i == null) throw new IllegalStateException("the app sent WeChat nothing");
        } while (!PKG.equals(i.getComponent().getPackageName()));
        return i.getExtras();
    }
}
