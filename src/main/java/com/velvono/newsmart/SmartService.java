/*
 * Runs update checks in the background, chosen by the start intent's integer "type" extra. A
 * startup pass (0) checks the companion plug-in package, then asks HttpUtil to check for app and
 * plug-in updates. A user-triggered pass (1) checks for an app update and shows a loading dialog.
 * The handler given to checkUpdate treats message 39 as the app check outcome and either opens
 * UpdateActivity or shows a toast. The dialog field also marks whether the current check was
 * started by the user.
 */
package com.velvono.newsmart;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velvono.newsmart.activity.PlugActivity;
import com.velvono.newsmart.activity.UpdateActivity;
import com.velvono.newsmart.data.AppItem;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;

/***********************
 * 发送升级信息
 * %%%%%%%%%%%%
 * 1.检测是否需要安装插件
 * 2.检查程序服务器升级
 * %%%%%%%%%%%%
 ***********************/
public class SmartService extends Service {
	private Context context;
	/**
	 * Set only while a user-started check (type 1) is pending. It blocks a second concurrent check
	 * and decides whether the "newest" and failure toasts are shown.
	 */
	private LoadDialog dialog = null;
	/**
	 * Lowest versionCode the installed plug-in may have; an installed copy with a lower code opens
	 * the update screen.
	 */
	private final int meiPlugVerCode = 1;

	/**** 发送处理 ****/
	private Handler hdr = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				/**** 程序升级 ****/
				case 39:
					if (dialog != null) {
						// The dialog is closed here but the field is kept until the end of this
						// case, so the checks below can still tell a user-started check from a
						// startup one.
						dialog.closeDialog();
					}
					int result = msg.arg1;
					if (result == 0) {
						AppItem app = (AppItem)msg.obj;
						int need = app.needUpdate(ResUtil.getVer());
						Logcat.v("needUpdate===>" + need);
						//need: <0-不需要更新;0-强制更新;>0-可选更新
						if (need >= 0) {
							Intent intent = new Intent(context, UpdateActivity.class);
							intent.putExtra("app", app);
							// A needUpdate result of exactly 0 makes the update forced; a value of
							// 2, say, opens the same screen with force set to false.
							intent.putExtra("force", (0 == need));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

							HintDialog.showToast(context, R.string.check_suc, null);
						} else {
							if (dialog != null) {
								HintDialog.showToast(context, R.string.newest, null);
							}
						}
					} else {
						if (dialog != null) {
							String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
							HintDialog.showToast(context, R.string.check_fail, error);
						}
					}
					// Clearing the field lets the next type 1 request show a new dialog and start
					// another check.
					dialog = null;
					break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Logcat.d("SmartService onBind");
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Logcat.d("SmartService onCreate");
		context = this;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logcat.v("SmartService onStartCommand intent=" + intent);
		if (null != intent) {
			// A missing extra gives -1, which falls to the default branch and does nothing.
			int type = intent.getIntExtra("type", -1);
			Logcat.e("process type=" + type);
			switch (type) {
				case 0:
					checkMeiPlug();
					// The dialog is null on this path, so an up-to-date result or an error shows
					// nothing; only an available update opens UpdateActivity.
					HttpUtil.getInstance(this).checkUpdate(hdr);
					HttpUtil.getInstance(this).checkPlug();
					break;

				case 1:
					// While a check is pending the request is ignored. The dialog is created only
					// when checkUpdate returns true, so a refused request leaves the field null.
					if (null == dialog && HttpUtil.getInstance(this).checkUpdate(hdr)) {
						dialog = new LoadDialog(context, R.string.checking);
					}
					break;

				default:
					break;
			}
		}

		// START_STICKY lets the system recreate the service after it is killed, which can deliver
		// a null intent; the null guard above ignores that case.
		return Service.START_STICKY;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logcat.e("SmartService onDestroy");
	}

	/*** 安装插件 ***/
	//获取包信息
	private PackageInfo getPlugInfo() {
		PackageInfo pi = null;
		final String plugPkg = "com.macrovideo.v380";
		Logcat.v("getPlugInfo===>meiPlug(v380)");
		try {
			// getPackageInfo throws when the package is missing, and the catch turns that into a
			// null return that checkMeiPlug reads as not installed.
			pi = getPackageManager().getPackageInfo(plugPkg, PackageManager.GET_CONFIGURATIONS);
			Logcat.i("getPackageInfo==>pkg=" + pi.packageName + " ver=" + pi.versionName + " code=" + pi.versionCode);
		} catch (Exception e) {
			Logcat.e("getPlugInfo error=>" + e.toString());
			e.printStackTrace();
		}

		return pi;
	}
	//检查是否安装
	private void checkMeiPlug() {
		// Three cases. No package opens PlugActivity plainly. A package whose versionName is
		// "meiPlug" but whose versionCode is below meiPlugVerCode opens it with "update" (for
		// example, installed code 0 < 1). Any other versionName under the same package name opens
		// it with "conflict".
		PackageInfo pi = getPlugInfo();
		if (null == pi) {
			Logcat.w("need install meiPlug(v380)");
			// NEW_TASK is needed because these activities are started from a Service context, not
			// from an Activity.
			startActivity(new Intent(context, PlugActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			if ("meiPlug".equals(pi.versionName)) {
				Logcat.i("meiPlug(v380) has installed. ^.^ check update");
				if (meiPlugVerCode > pi.versionCode) {
					Logcat.w("need update meiPlug(v380): cur=" + pi.versionCode + " to " + meiPlugVerCode);
					startActivity(new Intent(context, PlugActivity.class).putExtra("update", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} else {
					Logcat.i("no need update cur=" + pi.versionCode + " meiPlugVerCode=" + meiPlugVerCode);
				}
			} else {
				Logcat.w("need install meiPlug(v380) and uninstall conflict pkg");
				startActivity(new Intent(context, PlugActivity.class).putExtra("conflict", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}
}
