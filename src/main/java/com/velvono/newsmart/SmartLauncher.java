/*
 * Application startup: it initializes the push library, the language and the app's singletons, and
 * keeps trying to bind a service reached through v380Interface. A Handler created on the main
 * thread drives that retry loop, calling bindV380 until onServiceConnected removes the pending
 * message, and onServiceDisconnected starts the loop again. registerCameras forwards a JSON string
 * to that service once the v380 field has been set.
 */
package com.velvono.newsmart;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.macrovideo.v380.aidl.v380Interface;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MConfig;
import com.velvono.newsmart.utils.NanoHTTPD;
import com.velvono.newsmart.utils.ResUtil;
import com.velvono.newsmart.utils.WXUtil;
import com.tencent.smtt.sdk.QbSdk;

import java.util.Locale;
import java.util.TimeZone;

public class SmartLauncher extends Application {
    /**
     * The order matters: index 0 is Locale.CHINA and 1 is Locale.ENGLISH, the only indexes
     * setLanguage accepts.
     */
    private final Locale[] locales = {Locale.CHINA, Locale.ENGLISH};//支持的语言

    // 每3秒重试绑定v380服务，直到连接成功
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            // Removing any queued retry first leaves at most one pending message, even when
            // onServiceDisconnected has also posted one.
            handler.removeMessages(0);
            bindV380();
            handler.sendEmptyMessageDelayed(0, 3000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // This body runs in each process that creates this Application; the process name is only
        // logged and nothing branches on it.
        String processName = getCurProcessName();
        String packageName = getPackageName();
        Logcat.e("getProcessName=="+processName +" getPackageName=="+packageName);

        Logcat.i("NewSmartHome start JiGuang Push");
        // 设置开启日志,发布时请关闭日志
        JPushInterface.setDebugMode(BuildConfig.LOG_DEBUG);
        // 初始化 JPush
        JPushInterface.init(this);

        Logcat.i("NewSmartHome SmartLauncher Create default timezone="+ TimeZone.getDefault());
        WXUtil.getInstance(this);
        // Starts the bind loop; the first attempt runs when the main looper next handles messages.
        handler.sendEmptyMessage(0);
        QbSdk.initX5Environment(getApplicationContext(), null);
        setLanguage(MConfig.getLng(this));
        ResUtil.init(this);
        HttpUtil.getInstance(this);
        GateContainer.getInstance(this);
        CnetMqtt.getInstance(this);
        new NanoHTTPD(getFilesDir());
    }

    /**
     * 设置当前语言
     *
     * @param i 语言索引
     * @return boolean 语言是否被更改
     */
    public boolean setLanguage(int i) {
        // For example, i = 1 selects "en": if the current locale prints as "zh_CN", the
        // configuration is updated and true is returned, while i = 2 is rejected here.
        if(i<0 || i>=locales.length){
            Logcat.e("setLanguage error i="+i);
            return false;
        }
        String lng = locales[i].toString();
        Logcat.d("setLanguage lng: " + lng);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        String cur = config.locale.toString();
        Logcat.e("curLanguage cur: " + cur);
        // Comparing the toString forms skips the update when the locale already matches.
        if (!lng.equals(cur)) {
            config.locale = locales[i];
            Logcat.i("update curLanguage===>" + config.locale.toString());
            resources.updateConfiguration(config, dm);
            return true;
        }
        return false;
    }

    private String getCurProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        // Stays empty when no running process has this pid.
        String processName = "";
        for(ActivityManager.RunningAppProcessInfo process: manager.getRunningAppProcesses()) {
            if(process.pid == pid) {
                processName = process.processName;
                break;
            }
        }
        return processName;
    }

    public boolean registerCameras(String json){
        Logcat.v("v380: " + v380 + " registerCameras: " + json);
        // Returns true only when the service is connected and the remote call did not throw;
        // before the first connection v380 is null and nothing is sent.
        if(v380 != null){
            try {
                v380.registerCamera(json);
                return true;
            } catch (Exception e) {
                Logcat.e("registerCamera remote error==>\n" + e.toString());
                e.printStackTrace();
            }
        }
        return false;
    }

    private v380Interface v380 = null;
    private void bindV380(){
        Logcat.v("bindV380");
        try {
            // The other package's activity is launched first, and FLAG_ACTIVITY_NEW_TASK is
            // required when starting an activity from a non-activity context. A failure here is
            // logged, and the bind is still attempted.
            startActivity(new Intent().setComponent(new ComponentName("com.macrovideo.v380", "com.macrovideo.v380.EmptyActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Logcat.e("start v380 activity error=>" + e.toString());
            e.printStackTrace();
        }
        Intent intent = new Intent();
        // The component is given explicitly by package and class name, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        intent.setClassName("com.macrovideo.v380", "com.macrovideo.v380.meiPlugService");
        bindService(intent, v380Conn, BIND_AUTO_CREATE);
    }

    private ServiceConnection v380Conn = new ServiceConnection() {
        @Override
        synchronized public void onServiceConnected(ComponentName name, IBinder binder) {
            Logcat.v("v380Conn onServiceConnected: " + name + " IBinder=" + binder);
            // Stops the retry loop and wraps the binder as the proxy that registerCameras uses.
            handler.removeMessages(0);
            v380 = v380Interface.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logcat.v("v380Conn onServiceDisconnected: " + name);
            // Restarts the retry loop right away so that a lost connection is bound again.
            handler.sendEmptyMessage(0);
        }
    };
}
