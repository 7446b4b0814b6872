/*
 * Walks the user through putting a camera on WiFi and adding it to the cloud. The start button
 * broadcasts the entered SSID and password through SmarkLinkTool while a SearchCamera thread polls
 * the LAN every 3 seconds for a device that GateContainer does not hold yet. Background work
 * reports back only through the main-thread handler: message 1 delivers the found camera, message
 * 2 the result of giving it a random 8-digit password, and message 40 the cloud add result from
 * HttpUtil. The add button sets the password first when the camera has none, and a successful add
 * opens AddResultActivity and finishes with RESULT_OK.
 */
package com.velvono.newsmart.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.media.LoginHandle;
import com.macrovideo.sdk.media.LoginHelperEX;
import com.macrovideo.sdk.setting.AccountInfo;
import com.macrovideo.sdk.setting.DeviceAccountMessageSettingEX;
import com.macrovideo.sdk.smartlink.SmarkLinkTool;
import com.macrovideo.sdk.tools.DeviceScanner;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.CameraDev;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.NetUtils;
import com.dd.CircularProgressButton;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

//配置摄像机的WiFi配网流程
public class ConfigCameraActivity extends Activity {

    /**
     * Its progress value is the page state: 0 is idle and ready to start, 1 to 99 while the
     * animation runs, 100 once a camera is found, and -1 for two seconds after a cancel.
     */
    private CircularProgressButton startBtn;
    private EditText wifiEdit, pwdEdit;//WIFI名称和密码
    private TextView hintTxt, nameTxt;
    private ValueAnimator anim;//进度条动画
    private View cameraLyt;//添加摄像机的布局

    /**
     * Stays null until message 1 arrives, which is what the add button and onBackPressed test to
     * know whether anything was found.
     */
    private CameraDev camera = null;//保存搜索到的待添加摄像机

    private Context context;
    private WifiManager wm = null;

    //WIFI配网以uiHandler作为发送消息的循环
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Worker threads hand their results in as msg.obj, so the views are only updated here
            // on the main thread.
            switch (msg.what) {
                case 0://重置按钮
                    startBtn.setProgress(0);
                    break;
                case 1:
                    //搜索结束
                    endConfig();
                    startBtn.setProgress(100);
                    hintTxt.setText(R.string.config_success);
                    hintTxt.setTextColor(getResources().getColor(R.color.txt_green));
                    cameraLyt.setVisibility(View.VISIBLE);
                    DeviceInfo cameraInfo = (DeviceInfo) msg.obj;
                    // The ID becomes a plain decimal string, the same form SearchCamera uses for
                    // the GateContainer lookup; an ID of 12345 gives a name of the camera string
                    // followed by 12345.
                    String deviceId = "" + cameraInfo.getnDevID();
                    String name = getString(R.string.camera) + deviceId;//用设备ID设置设备名称
                    camera = new CameraDev(deviceId, name, cameraInfo);
                    nameTxt.setText(name);
                    break;

                case 2://设置密码
                    AccountInfo info = (AccountInfo) msg.obj;
                    int result = info.getnResult();
                    Logcat.i("secret result=" + result);

                    //设置结果返回了，对话框就结束
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }

                    if (result == 256) {//设置成功
                        camera.setUserPwd(info.getStrUserName(), info.getStrPassword());//把精确的设备密码保存下，后续可以直接连接设备
                        //直接添加摄像机到云
                        if (dialog == null && HttpUtil.getInstance(context).addCamera(handler, camera)) {
                            dialog = new LoadDialog(context, R.string.in_adding);
                        }

                    } else if (result == -257) {//网络错误，重试
                        // secretTimes is already incremented inside secret(), so after the first
                        // attempt it is 1 and retries continue until the fifth attempt has failed,
                        // giving at most five tries.
                        if (secretTimes < 5)
                            secret();//重试
                        else
                            HintDialog.showHint(context, R.string.secret_fail, getString(R.string.secret_net_error));
                    } else {//数据错误，不应该
                        // The unexpected result code is formatted into the resource string so the
                        // user sees the exact value.
                        String error = String.format(getString(R.string.secret_data_error), result);
                        HintDialog.showHint(context, R.string.secret_fail, error);
                    }
                    break;

                case 40://添加摄像机到云端返回
                    // The loading dialog is closed whatever the outcome, so a failed add leaves
                    // the add button usable again.
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    // An arg1 of 0 is success: the result page gets the device ID, the caller gets
                    // RESULT_OK, and this page closes.
                    if (msg.arg1 == 0) {
                        startActivity(new Intent(context, AddResultActivity.class)
                                .putExtra("deviceId", camera.getDeviceId()));
                        setResult(RESULT_OK, null);
                        finish();
                        HintDialog.showToast(context, R.string.search_suc, null);
                    } else if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                        // Codes 50000 and 50011 open a LogoutDialog with the server message; any
                        // other code is shown with its message.
                        new LogoutDialog(context, (String) msg.obj);
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        HintDialog.showHint(context, R.string.add_fail, error);
                    }
                    break;

            }
        }
    };

    /**
     * Non-null while a password or add request is in flight; the add button checks it so the add
     * call cannot be made twice.
     */
    private LoadDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("ConfigCameraActivity onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        setContentView(R.layout.activity_config_camera);
        startBtn = (CircularProgressButton) findViewById(R.id.start);
        wifiEdit = (EditText) findViewById(R.id.ssidEdit);
        pwdEdit = (EditText) findViewById(R.id.pwdEdit);
        hintTxt = (TextView) findViewById(R.id.txt_hint);
        cameraLyt = findViewById(R.id.lyt_camera);
        nameTxt = (TextView) findViewById(R.id.dev_name);
        //点击添加搜索到的摄像机
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera == null || dialog != null)//已经点击该按钮不能重复点，可能会重复调用添加接口
                    return;
                if (camera.getArg().isEmpty()) {//设备未设置密码，先设置密码
                    secretTimes = 0;
                    secret();
                } else {//已设置密码，直接添加摄像机到云
                    Logcat.i("camera has secreted,can directly add!");
                    if (HttpUtil.getInstance(context).addCamera(handler, camera)) {
                        dialog = new LoadDialog(context, R.string.in_adding);
                    }
                }
            }
        });
        initAnim();
        setSSID();
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling shows the -1 error style and queues message 0 to reset progress to 0
                // after 2 seconds; until then the button is neither running nor at 0, so clicks do
                // nothing.
                if (anim.isRunning()) {//正在配网，取消操作
                    hintTxt.setVisibility(View.GONE);
                    pwdEdit.setEnabled(true);
                    endConfig();
                    startBtn.setProgress(-1);//红色错误类型
                    handler.sendEmptyMessageDelayed(0, 2000);//2s后重置
                } else if (startBtn.getProgress() == 0) {//发起配网操作，检查WiFi已连接，否则提示
                    if (NetUtils.isWifiConnected(context)) {
                        anim.start();
                        hintTxt.setVisibility(View.VISIBLE);
                        pwdEdit.setEnabled(false);
                        startConfig();
                    } else {
                        HintDialog.showToast(context, R.string.wifi_error, null);
                    }
                }
            }
        });


        // setSSID has already filled the field once; the receiver keeps it current on WiFi changes
        // until onDestroy unregisters it.
        registerWifiReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("ConfigCameraActivity onDestroy");

        // The pending reset message is removed so startBtn is not touched after the activity is
        // gone.
        unregisterWifiReceiver();
        endConfig();
        handler.removeMessages(0);

    }

    /**
     * Counts password attempts in one round; the add button resets it to 0 before the first
     * attempt.
     */
    private int secretTimes = 0;

    //给摄像机设置8位数字密码，结果通过handler返回
    private void secret() {
        Logcat.e("need secret camera first! secretTimes=" + secretTimes);
        secretTimes++;

        // The dialog is set before the thread starts, so the add button is blocked for the whole
        // attempt.
        dialog = new LoadDialog(context, R.string.in_secreting);
        new Thread() {
            @Override
            public void run() {
                Logcat.v("start secret camera=" + camera);
                // A random number from 0 to 99999999 is zero-padded to 8 digits, so 4721 becomes
                // 00004721; Locale.US keeps the digits ASCII.
                String arg = String.format(Locale.US, "%08d", new SecureRandom().nextInt(100000000));
                // These SDK calls block on the network, which is why they run on this worker
                // thread and not on the main thread.
                LoginHandle mLoginHandle = LoginHelperEX.getDeviceParamEX(camera.getDev(), 0);
                AccountInfo accountInfo = DeviceAccountMessageSettingEX.setAccountMessage(camera.getDev(), "smart", arg, 0, mLoginHandle);

                // Message 2 routes the AccountInfo to the password branch of the handler.
                Message msg = handler.obtainMessage(2);
                msg.obj = accountInfo;
                handler.sendMessage(msg);

                Logcat.v("secret camera done");
            }
        }.start();
    }

    /**
     * 配网中不允许返回，已搜索到摄像机时确认后才退出
     */
    @Override
    public void onBackPressed() {
        // Back is refused while configuring, since leaving would skip endConfig until onDestroy.
        if (anim.isRunning()) {
            HintDialog.showToast(context, R.string.configuring_hint, null);
        } else if (camera != null) {
            HintDialog.showAsk(context, R.string.add_hint, null
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {//确认退出
                            finish();
                        }
                    }, null);
        } else {
            finish();
        }
    }

    //初始化进度条动画，从1持续变化到99
    private void initAnim() {
        // The range 1 to 99 never reaches 0 or 100, which the button reads as idle and finished;
        // each 1500 ms cycle restarts until cancel.
        anim = ValueAnimator.ofInt(1, 99);
        anim.setDuration(1500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                if (value > 0 && value < 100)//只在1到99之间更新进度
                    startBtn.setProgress(value);
            }
        });
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
    }


    //用输入的WiFi名称和密码开始智能配网，并启动局域网搜索
    private void startConfig() {
        String ssid = wifiEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString().trim();
        Logcat.e("ssid=" + ssid);

        // Broadcasting continues until endConfig calls StopSmartConnection.
        SmarkLinkTool.StartSmartConnection(1, ssid, pwd);

        // Any earlier search thread is told to stop so it does not run alongside the new one,
        // which starts itself in its constructor.
        if (sc != null)
            sc.stopSearch();
        sc = new SearchCamera();
    }

    //停止配网并关闭搜索线程
    private void endConfig() {
        anim.cancel();
        SmarkLinkTool.StopSmartConnection();

        // The null check lets this run from onDestroy and the cancel path even when no search was
        // started.
        if (sc != null) {
            sc.stopSearch();
        }
        // stopSearch only clears a flag; the old thread ends after its current scan or 3-second
        // sleep.
        sc = null;
    }

    private WifiReceiver wifiReceiver = null;

    //WiFi状态变化时更新WiFi名称
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logcat.v("WifiReceiver onReceive: " + intent.getAction());

            // Every WiFi state or network change rewrites the SSID field, replacing anything the
            // user typed there.
            setSSID();
        }
    }

    private void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            // Nulling the field makes a second unregister a no-op, which registerWifiReceiver
            // relies on when it calls this first.
            wifiReceiver = null;
        }
    }

    private void setSSID() {
        String ssid = "";
        String ip = "";
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo != null) {
            // From Android P the SSID is taken from the configured network whose networkId
            // matches; the surrounding quotes are stripped either way, so a stored value of "Home"
            // with quotes becomes Home.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int networkId = wifiInfo.getNetworkId();
                List<WifiConfiguration> wifiConfigurationList = wm.getConfiguredNetworks();
                // With no matching network the SSID stays empty, and with several matches the last
                // one wins.
                for (WifiConfiguration configuration : wifiConfigurationList) {
                    if (configuration.networkId == networkId) {
                        ssid = configuration.SSID.replace("\"", "");
                    }
                }
            } else {
                ssid = wifiInfo.getSSID().replace("\"", "");
            }
            // The IP address is only logged.
            ip = NetUtils.ipIntToString(wifiInfo.getIpAddress());
        }

        Logcat.i("setSSID ssid: " + ssid + " ip: " + ip + "====>CnetWifi=" + wifiInfo);

        // When there is no connection info, the field is cleared to an empty string.
        wifiEdit.setText(ssid);
    }

    private void registerWifiReceiver() {
        unregisterWifiReceiver();
        wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, filter);
    }

    /**
     * The current search thread; replaced by startConfig and nulled by endConfig.
     */
    private SearchCamera sc = null;
 
    //在局域网内搜索配网成功的摄像机，当第一次搜索到时并且不在已有的摄像机列表中，则回到主线程中显示添加
    class SearchCamera extends Thread {
        /**
         * Cleared by stopSearch from the main thread or by run itself after a find; the loop
         * checks it once per pass.
         */
        private boolean alive = true;

        /**
         * Constructing the object starts the thread, so new SearchCamera() begins searching at
         * once.
         */
        public SearchCamera() {
            this.start();
        }

        public void stopSearch() {
            alive = false;
        }

        @Override
        public void run() {
            DeviceInfo find = null;
            GateContainer gates = GateContainer.getInstance(context);
            while (alive) {
                Logcat.v("start search camera");
                List<DeviceInfo> cameras = DeviceScanner.getDeviceListFromLan(1);
                // Reset each pass so a result from an earlier scan is never reused.
                find = null;
                if (cameras != null) {
                    Logcat.v("cameras.size=" + cameras.size());
                    for (int i = 0; i < cameras.size(); i++) {
                        DeviceInfo dev = cameras.get(i);
                        Logcat.d("camera=getnID: " + dev.getnID() + ", getnDevID: " + dev.getnDevID() + ", getStrName: " +
                                dev.getStrName() + ", getStrIP: " + dev.getStrIP() + ", getnPort: " + dev.getnPort() +
                                ", getStrUsername: " + dev.getStrUsername() +
                                ", getStrMac: " + dev.getStrMac() + ", getStrDomain: " + dev.getStrDomain() + ", getnSaveType: " + dev.getnSaveType());
                        //搜索出来的设备不在当前的摄像机列表里，才是待添加的摄像机
                        boolean cameraExist = gates.getCamera("" + dev.getnDevID()) != null;
                        //已经存在，找别的摄像机
                        if (cameraExist) {
                            continue;
                        }
                        // The first device not already in GateContainer is taken and any later
                        // ones in the same scan are ignored.
                        find = dev;
                        break;
                    }
                } else {
                    Logcat.e("DeviceInfo list null");
                }


                // Nothing new found: wait 3 seconds before scanning again, so a stop request takes
                // effect after the sleep.
                if (find == null) {
                    Logcat.v("sleep 3s for next search");
                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logcat.i("search camera success");
                    // The flag is cleared before posting so the thread sends message 1 exactly
                    // once and then exits.
                    alive = false;
                    Message msg = handler.obtainMessage(1, find);
                    handler.sendMessage(msg);
                }

            }
            Logcat.d("quit SearchCamera thread");
        }
    }


}
