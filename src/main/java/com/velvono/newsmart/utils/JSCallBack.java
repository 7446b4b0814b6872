/*
 * Connects the phone to a Wi-Fi network whose SSID and password come from JavaScript in a web
 * view, and closes the hosting activity when the page reports that setup succeeded. startCnetWifi
 * stores the credentials and calls readyConnect, which arms a 23 s timeout, registers a broadcast
 * receiver and either turns Wi-Fi on or calls connectAP directly. connectAP adds or updates the
 * network configuration and starts a 5 s enableNetwork loop. Once the receiver sees an address on
 * the requested SSID, it stops that loop and starts a 1 s poll that ends the search when NetUtils
 * reports Wi-Fi connected. The handler's messages 1, 2 and 3 and the connecting flag are the
 * shared state; endSearch clears them all, and a timeout that finds no connection starts the cycle
 * again.
 */
package com.velvono.newsmart.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.AccessPoint;
import com.velvono.newsmart.view.HintDialog;

import java.util.List;

public class JSCallBack {
    /**
     * Activity used to register the receiver and to finish the screen in configSuc.
     */
    private Activity context;
    /**
     * Set by startCnetWifi; connectAP treats a null or empty pwd as an open network.
     */
    private String ssid = null;
    private String pwd = null;
    private WifiManager mainWifi = null;
    private WifiReceiver wifiReceiver = null;
    /**
     * Lets connectAP configure the network once per attempt; it is set there and cleared only by
     * endSearch.
     */
    private boolean connecting = false;
    /**
     * Id from addNetwork or from an existing configuration; -1 means no usable configuration, and
     * message 3 then does nothing.
     */
    private int netId = -1;

    public JSCallBack(Activity context) {
        this.context = context;
        mainWifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Clears connecting so a later connectAP can run, drops the receiver and removes any pending
     * timeout (1), success poll (2) and enable retry (3).
     */
    public void endSearch () {
        Logcat.v("endSearch");
        connecting = false;
        unregisterWifiReceiver();
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
    }

    private void readyConnect() {
        // The timeout is armed first, so a stall in any later step still ends in message 1 after
        // 23000 ms.
        handler.sendEmptyMessageDelayed(1,23000);

        // The receiver is registered before Wi-Fi is switched on, so it catches the broadcast that
        // reports Wi-Fi enabled; that broadcast then calls connectAP.
        registerWifiReceiver();
        int wfs = mainWifi.getWifiState();
        if (wfs != WifiManager.WIFI_STATE_ENABLED) {
            Logcat.e("need open wifi");
            // While Wi-Fi is off, connecting is left to the receiver.
            mainWifi.setWifiEnabled(true);
        } else {
            connectAP();
        }
    }

    private void connectAP() {
        Logcat.v("connectAP ssid=" + ssid +" connecting="+connecting);
        // Further calls from the receiver or from readyConnect are ignored until endSearch resets
        // the flag.
        if (connecting) {
            return;
        }
        connecting = true;
        int currentnetId = mainWifi.getConnectionInfo().getNetworkId();
        // The current network is disabled and dropped first, so the system does not stay on it
        // instead of the requested SSID.
        if (currentnetId != -1) {
            mainWifi.disableNetwork(currentnetId);
            mainWifi.disconnect();
        }
        Logcat.d("disconnect current connectAP netId: " + currentnetId);

        AccessPoint ap = new AccessPoint();
        ap.SSID = ssid;
        WifiConfiguration config = null;
        if(pwd == null || pwd.isEmpty()){
            // open network
            ap.security = 0;
            config = NetUtils.getConfig(mainWifi, ap, null);
        }else{
            // password protected network
            ap.password = pwd;
            ap.security = 1;
            config = NetUtils.getConfig(mainWifi, ap, null);
        }
        netId = -1;
        // A config whose networkId is not -1 is already known and is updated in place; otherwise
        // addNetwork returns a new id, or -1 on failure.
        if (config != null) {
            if (config.networkId != -1) {
                mainWifi.updateNetwork(config);
                netId = config.networkId;
            } else {
                netId = mainWifi.addNetwork(config);
            }
        }
        Logcat.i("connectAP netId: " + netId);
        handler.sendEmptyMessage(3);
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * this object.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Logcat.v("JSCallBack handleMessage==>" + msg.what);
            switch (msg.what){
                default:break;
                case 1://timeout
                    // endSearch runs before the check, so a retry through readyConnect starts with
                    // no leftover messages or receiver.
                    endSearch();
                    Logcat.v("connect ap timeout. last check");
                    String ip = isCnetSelAp(ssid);
                    Logcat.v("isCnetSelAp ip==="+ip);
                    if(ip != null && NetUtils.isWifiConnected(context)){
                        Logcat.i("connect wifi success");
                    }else{
                        Logcat.e("connect wifi again");
                        readyConnect();
                    }
                    break;
                case 2://connect succ
                    if(NetUtils.isWifiConnected(context)){
                        Logcat.i("connect wifi success");
                        endSearch();
                    }else{
                        // Checks again every second until Wi-Fi is connected or endSearch removes
                        // the message.
                        handler.sendEmptyMessageDelayed(2,1000);
                    }
                    break;
                case 3:
                    if (netId != -1) {
                        Logcat.w("enableNetwork==>" + netId);
                        // Enables the network again every 5 s until the receiver sees the SSID
                        // joined and removes message 3.
                        mainWifi.enableNetwork(netId, true);
                        handler.sendEmptyMessageDelayed(3,5000);
                    }
                    break;
            }
        }
    };

    private void unregisterWifiReceiver() {
        // The field is nulled after unregistering, so a second call does nothing; Context throws
        // if a receiver is unregistered twice.
        if(wifiReceiver != null){
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    private void registerWifiReceiver() {
        // Dropping any earlier receiver keeps at most one registered.
        unregisterWifiReceiver();
        wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiReceiver, filter);
    }

    /*
        return: 网关地址 如192.168.31.1 否则返回null
     */
    private String isCnetSelAp(String SSID) {
        // Returns null unless the current connection has a non-zero IP and an SSID that, with
        // quotes removed, equals the given one.
        if(SSID == null){
            return null;
        }
        WifiInfo wifiinfo = mainWifi.getConnectionInfo();
        if(wifiinfo == null){
            return null;
        }
        String wCnetSSID = wifiinfo.getSSID();
        // From API 28 the SSID comes from the configured network whose id matches the connection;
        // if several match, the last one wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int currentnetId = wifiinfo.getNetworkId();
            List<WifiConfiguration> apList = mainWifi.getConfiguredNetworks();
            if(apList != null) for(WifiConfiguration config : apList){
                if (config.networkId == currentnetId){
                    wCnetSSID = config.SSID;
                }
            }
        }
        String ip = NetUtils.ipIntToString(wifiinfo.getIpAddress());

        Logcat.i("isCnetSelAp====>ip="+ip+" wCnetSSID: " + wCnetSSID
                + " serverIp: " + NetUtils.ipIntToString(mainWifi.getDhcpInfo().serverAddress));
        if (wCnetSSID == null||ip == null ||ip.equals("0.0.0.0")) {
            return null;
        } else {
            // Reported and configured SSIDs can be quoted strings, while the SSID from JavaScript
            // is plain.
            wCnetSSID = wCnetSSID.replace("\"", "");
            Logcat.i("wCnetSSID replace--->"+wCnetSSID);
            if (wCnetSSID.equals(SSID)) {
                return ip.substring(0, ip.lastIndexOf(".") + 1) + "1";
            }else{
                return null;
            }
        }
    }

    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int wifistate = mainWifi.getWifiState();

            Logcat.v("JSCallBack WifiReceiver onReceive: " + action +
                    "==getWifiState==>" + wifistate);
            // Wi-Fi becoming enabled is the deferred start left by readyConnect.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                if (wifistate == WifiManager.WIFI_STATE_ENABLED) {
                    connectAP();
                }
            }
            // Each broadcast of either action checks whether the requested SSID is now joined with
            // an address.
            String ip = isCnetSelAp(ssid);
            if(ip != null){
                // On success the enable loop stops and the receiver goes; message 2 then waits for
                // NetUtils to confirm before calling endSearch.
                handler.removeMessages(3);
                unregisterWifiReceiver();
                Logcat.i("connectAP success, wifi server ip:" + ip);
                handler.sendEmptyMessage(2);
            }
        }
    }
    /**
     * Called from page JavaScript. The credentials are always stored, but an attempt starts only
     * for a non-empty SSID and a non-null password; an empty password means an open network.
     */
    @JavascriptInterface
    public void startCnetWifi(String ssid,String pwd){
        this.ssid = ssid;
        this.pwd = pwd;
        Logcat.v("startCnetWifi ssid="+ssid+" pwd="+pwd);
        if(ssid != null && !ssid.isEmpty() && pwd != null){
            readyConnect();
        }
    }

    /**
     * Called from JavaScript when the page reports success; it finishes the activity and then
     * shows the toast using that activity.
     */
    @JavascriptInterface
    public void configSuc(){
        Logcat.v("configSuc, finish()");
        context.runOnUiThread(new Runnable() { // called on the web view's JavaBridge thread
            public void run() {
                context.finish();
                HintDialog.showToast(context, R.string.wifi_config_suc, null);
            }
        });
    }
}
