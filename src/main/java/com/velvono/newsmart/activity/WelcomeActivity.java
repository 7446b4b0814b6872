/*
 * On the first launch in a process with a saved login token, restores the last family's first
 * gateway from the local database into CnetMqtt, then checks the overlay permission before routing
 * on. With the permission, go() either waits 200 ms and starts SmartService or routes at once, and
 * jump() opens LoginActivity or MainActivity depending on the token. Without it, a dialog leads to
 * system settings, and onDestroy relaunches this screen so the check runs again.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.velvono.newsmart.R;
import com.velvono.newsmart.SmartService;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.SmartDB;
import com.velvono.newsmart.view.HintDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	/**
	 * Set only when the user accepts the permission dialog; it stops the dismiss listener from
	 * finishing with a toast and makes onDestroy relaunch this screen.
	 */
	private boolean goset = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// 本次登录还没有网关连接记录，读出最后的网关信息，连接一次
		if (first && !UserInfo.getInstance(this).getToken().isEmpty()) {
			mqtt = CnetMqtt.getInstance(this);
			SmartDB db = SmartDB.getInstance(this);
			String family_id = GateContainer.getInstance(this).getFamilyId();
			if (family_id != null && !family_id.isEmpty()) {
				String str_mqtt = db.getFamily(family_id);
				if (str_mqtt != null && !str_mqtt.isEmpty()) {
					try {
						JSONObject family_mqtt = new JSONObject(str_mqtt);
						JSONArray gateways = family_mqtt.getJSONArray("gateway");
						// Only the first gateway entry is used, and its lowercased MAC is the key
						// for the device, scene and gateway lookups below.
						String gate = gateways.getJSONObject(0)
								.getString("mac").toLowerCase();
						if (gate != null && !gate.isEmpty()) {
							gate_id = gate;
							String str_dev = db.getDev(gate);
							if (str_dev != null && !str_dev.isEmpty()) {
								mqtt.parseMsg(gate, str_dev);
							}
							List<JSONObject> scs = db.getScene(gate);
							GateItem gateItem = GateContainer.getInstance(this).getGate(gate);
							for (int i=0 ; i<scs.size(); i++) {
								mqtt.parseScene(gateItem, scs.get(i));
							}
						}
					} catch (Exception e){
						// Any JSON or lookup failure skips the rest of the restore, and start-up
						// continues with whatever was already parsed.
						Logcat.v("WelcomeActivity Exception");
					}
				}
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean canDraw = Settings.canDrawOverlays(this);
			Logcat.e("Settings.canDrawOverlays=>" + canDraw);
			if (canDraw) {
				go();
			} else {
				// Accepting opens the overlay settings for this package with request code 10,
				// which onActivityResult watches for.
				Dialog d = HintDialog.showAsk(this, R.string.set_permission, 
					null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						goset = true;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        		Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 10);
					}
				}, null);
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						Logcat.v("welcome Dialog onDismiss");
						if(!goset) {
							HintDialog.showToast(WelcomeActivity.this, 
								R.string.no_permission, null);
							finish();
						}
					}
				});
			}
		} else {
			go();
		}
	}

	private void delay() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				jump();

				startService(new Intent(WelcomeActivity.this, SmartService.class)
				.putExtra("type", 0));
			}
		}, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logcat.v("WelcomeActivity onActivityResult=resultCode=>" + requestCode);
		// Returning from settings finishes this instance, and onDestroy then starts a fresh one
		// that checks the permission again.
		if (requestCode == 10) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.v("WelcomeActivity onDestroy");
		if (goset) {
			startActivity(new Intent(this, WelcomeActivity.class));
		}
	}

	private void jump() {
		// Cleared before routing, so later creations in the same process skip the cache restore,
		// the delay and the service start.
		first = false;

		startActivity((UserInfo.getInstance(this).getToken().isEmpty() ? 
			(new Intent(WelcomeActivity.this, LoginActivity.class))
			: (new Intent(WelcomeActivity.this, MainActivity.class))));
		finish();
	}

	private void go() {
		if (first) {
			delay();
		} else {
			jump();
		}
	}

	private CnetMqtt mqtt;

	/**
	 * Static, so the restored gateway MAC stays readable after this activity finishes; it stays
	 * empty until a restore reaches it.
	 */
	public static String gate_id = "";

	private static boolean first = true;
}
