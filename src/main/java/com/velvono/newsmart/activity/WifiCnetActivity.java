/*
 * Joins the phone to the Wi-Fi network named by the "ssid" and "pwd" intent extras and shows the
 * result on a circular progress button. A click calls readyConnect(), which arms a 23 s timeout,
 * registers WifiReceiver and either turns Wi-Fi on or calls connectAP(). connectAP() adds or
 * updates the network configuration and has the handler retry enableNetwork every 5 s. Each Wi-Fi
 * broadcast asks isCnetSelAp() whether the target is joined; once it is, handler polling ends in
 * connect(true), while the timeout makes a last check. endSearch() is the shared teardown for
 * these paths.
 */
package com.velvono.newsmart.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.AccessPoint;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.NetUtils;
import com.dd.CircularProgressButton;
import com.velvono.newsmart.view.HintDialog;

import java.util.List;

public class WifiCnetActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.v("WifiCnetActivity onCreate");
		setContentView(R.layout.activity_wifi_connect);		
		context = this;

        mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		processIntent();
		init();
	}

	private void init() {
		startBtn = (CircularProgressButton) findViewById(R.id.start);
		hintTxt = (TextView) findViewById(R.id.txt_hint);
		initAnim();

		startBtn.setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logcat.v("WifiCnetActivity onNewIntent==>" + intent);
		// processIntent reads getIntent(), so setIntent must come first for a relaunch with new
		// extras to replace ssid and pwd.
		setIntent(intent);
		processIntent();
	}

	private void processIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			ssid = intent.getStringExtra("ssid");
			pwd = intent.getStringExtra("pwd");
		}
		Logcat.v("processIntent==>ssid=" + ssid + " pwd=" + (pwd == null ? null : "***"));
		if (ssid != null)
			((TextView)findViewById(R.id.txt_ssid)).setText(ssid);
	}

	@Override
	public void onClick(View v) {
		// Button progress holds the state: 1-99 while searching, 0 idle, 100 connected, -1 error;
		// each branch below handles one of these.
		switch (v.getId()) {
		case R.id.start:
			// Cancelling shows the error state for 2 s, then message 0 returns the button to idle.
			if (anim.isRunning()) {
				endSearch();
				hintTxt.setVisibility(View.GONE);
				startBtn.setProgress(-1);
				startBtn.setErrorText(getString(R.string.canceled));
				handler.sendEmptyMessageDelayed(0, 2000);
			} else if (startBtn.getProgress() == 0) {
				if (null != ssid && !ssid.isEmpty()) {
					anim.start();
					hintTxt.setVisibility(View.VISIBLE);
					hintTxt.setText(R.string.connecting_wifi);
					hintTxt.setTextColor(Color.BLUE);

					readyConnect();
				} else {
					HintDialog.showHint(context, R.string.ssid_error, null);
				}
			} else if (startBtn.getProgress() == 100){
				finish();
			} else {
				// Error state: reset to idle at once so the next click can start a new attempt.
				handler.sendEmptyMessage(0);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.v("WifiCnetActivity onDestroy");
		endSearch();
		// endSearch leaves message 0 queued, so it is removed here too and no reset reaches the
		// destroyed activity.
		handler.removeMessages(0);
	}

	@Override
	public void onBackPressed() {
		if (anim.isRunning()) {
			HintDialog.showToast(context, R.string.connect_hint, null);
		} else {
			finish();
		}
	}

	private void endSearch(){
		// Clearing flag lets the next attempt run connectAP again; message 0 is kept so a pending
		// button reset still happens.
		flag = false;
		anim.cancel();
		unregisterWifiReceiver();
		handler.removeMessages(1);
        handler.removeMessages(2);
		handler.removeMessages(3);
	}

	private void initAnim() {
		// Values 1-99 over 1.5 s, restarting forever, keep the ring moving without reaching the
		// idle 0 or the finished 100.
		anim = ValueAnimator.ofInt(1, 99);
		anim.setDuration(1500);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer value = (Integer) valueAnimator.getAnimatedValue();
				if (value > 0 && value < 100) {
					startBtn.setProgress(value);
				}
			}
		});
		anim.setRepeatCount(ValueAnimator.INFINITE);
		anim.setRepeatMode(ValueAnimator.RESTART);
	}

	private ValueAnimator anim;

	private TextView hintTxt;

	private CircularProgressButton startBtn;

	private void readyConnect() {
		// Message 1 is the overall deadline: after 23 s the handler makes one final check and
		// reports success or failure.
		handler.sendEmptyMessageDelayed(1, 23000);

		registerWifiReceiver();
        if (mainWifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            Logcat.e("need open wifi");
            // With Wi-Fi off, connectAP waits until WifiReceiver sees WIFI_STATE_ENABLED.
            mainWifi.setWifiEnabled(true);
        } else {
            connectAP();
        }
	}
	
	private void connectAP() {
		Logcat.v("connectAP ssid=" + ssid + " flag=" + flag);
        // The receiver can call this on every Wi-Fi state broadcast, so flag limits it to one run
        // per attempt until endSearch clears it.
        if (flag)
            return;
        flag = true;

        //for close connected ap before reconnet 
        int curNetID = mainWifi.getConnectionInfo().getNetworkId();
        if (curNetID != -1) {
            mainWifi.disableNetwork(curNetID);
            mainWifi.disconnect();
        }
        Logcat.d("disconnect current connectAP netId: " + curNetID);

		AccessPoint target = new AccessPoint();
		target.SSID = ssid;
		WifiConfiguration config = null;
		// A missing or empty password gives an open network (security 0); otherwise security 1
		// with the password.
		if (null == pwd || pwd.isEmpty()) {
			target.security = 0;
			config = NetUtils.getConfig(mainWifi, target, null);
		} else {
			target.password = pwd;
			target.security = 1;
			config = NetUtils.getConfig(mainWifi, target, null);
		}
		netId = -1;
		if (config != null) {
			// A config that already has a network id is updated in place; otherwise addNetwork
			// gives the new id, or -1, in which case message 3 does nothing.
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

	private void connect(boolean success) {
		Logcat.v("connect result===>" + success);
		// Teardown comes first, so the timeout, polling and enable retries stop before the result
		// is shown.
		endSearch();
		if (success) {
			findViewById(R.id.hint).setVisibility(View.GONE);
			hintTxt.setText(R.string.connect_suc);
			hintTxt.setTextColor(getResources().getColor(R.color.txt_green));

			startBtn.setProgress(100);
		} else {
			hintTxt.setText(R.string.connect_fail);
			hintTxt.setTextColor(Color.RED);
			startBtn.setErrorText(getString(R.string.failed));
			startBtn.setProgress(-1);
		}
	}

	private Context context;

	private String ssid = null;

	private String pwd = null;

	private Handler handler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            Logcat.v("WifiCnetActivity handleMessage==>" + msg.what);
            switch (msg.what) {
	        	case 0:
	        		handler.removeMessages(0);
	        		startBtn.setProgress(0);
	        		hintTxt.setVisibility(View.GONE);
	        		break;
	        	case 1:
	        		Logcat.v("connect ap timeout. last check");
	        		String finalIp = isCnetSelAp(ssid);
	        		Logcat.v("isCnetSelAp ip===" + finalIp);
	        		// Success needs both the target SSID with an assigned IP and NetUtils
	        		// reporting Wi-Fi connected.
	        		connect((null == finalIp || !NetUtils.isWifiConnected(context)) ? false : true);
	        		break;
                case 2:
                    if (NetUtils.isWifiConnected(context)) {
                        connect(true);
                    } else {
                        // Polls once per second until Wi-Fi reports connected; the timeout or
                        // endSearch stops it.
                        handler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
	        	case 3:
	        		if (netId != -1) {
						Logcat.w("enableNetwork==>" + netId);
						// Asks again every 5 s until the receiver sees the target joined and
						// removes message 3.
						mainWifi.enableNetwork(netId, true);
                        handler.sendEmptyMessageDelayed(3, 5000);
	        		}
	        		break;
	      	}
    	}
	};
	
    private WifiManager mainWifi = null;

	private WifiReceiver wifiReceiver = null;

	private void unregisterWifiReceiver() {
		if (wifiReceiver != null) {
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
	}

	private void registerWifiReceiver() {
		unregisterWifiReceiver();

		wifiReceiver = new WifiReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, filter);
	}

	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			int state = mainWifi.getWifiState();
			Logcat.v("WifiCnetActivity WifiReceiver onReceive: " + action + "==getWifiState==>" + state);

			// Wi-Fi becoming enabled after readyConnect turned it on starts the actual connection.
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) &&
                    state == WifiManager.WIFI_STATE_ENABLED) {
				connectAP();
			}
            // On any broadcast where the target is already joined, the enable retries and the
            // receiver stop and message 2 polling takes over.
            String ip = isCnetSelAp(ssid);
            if (ip != null) {
				handler.removeMessages(3);
				unregisterWifiReceiver();
				Logcat.i("connectAP success, wifi server ip:" + ip);
                handler.sendEmptyMessage(2);
			}
		}
	}

	private boolean flag = false;

	private int netId = -1;

	private String isCnetSelAp(String ssid) {
	    if (ssid == null) return null;

        WifiInfo info = mainWifi.getConnectionInfo();
        if (info == null) return null;
        String wCnetSSID = info.getSSID();
        // On API 28 and above, the SSID comes from the saved configuration whose network id
        // matches the current connection, when one exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int networkId = info.getNetworkId();
            List<WifiConfiguration> list = mainWifi.getConfiguredNetworks();
            if (list != null) for (WifiConfiguration config : list) {
                if (config.networkId == networkId) wCnetSSID = config.SSID;
            }
        }
        String ip = NetUtils.ipIntToString(info.getIpAddress());
        Logcat.i("isCnetSelAp====>ip="+ip+" wCnetSSID: "+wCnetSSID+
                " serverIp: "+NetUtils.ipIntToString(mainWifi.getDhcpInfo().serverAddress));
        if (wCnetSSID == null || ip == null || ip.equals("0.0.0.0"))
            return null;
        // The reported SSID is wrapped in quotes, which are stripped before comparing with the
        // plain name from the intent.
        wCnetSSID = wCnetSSID.replace("\"", "");
        Logcat.i("wCnetSSID replace--->"+wCnetSSID);
		if (!wCnetSSID.equals(ssid))
			return null;

		// assume the access point is the .1 address of the current subnet
		ip = ip.substring(0, ip.lastIndexOf(".")+1) + "1";
		return ip;
	}
}
