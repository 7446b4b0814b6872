/*
 * Bottom-anchored menu for one scene: edit it, delete it, pin a home-screen shortcut to it, or
 * toggle its enable and show flags. The constructor shows the dialog at once, and onCreate fills
 * the title and switches from the SceneItem. Delete and toggle each put up a LoadDialog and send a
 * command through CnetMqtt, handing it hdr. Message 101 on hdr closes the LoadDialog and then
 * either closes the menu or reports the error and resets the switches. The LoadDialog field also
 * serves as a busy flag, so only one request is in flight at a time.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.NoDispalyActivity;
import com.velvono.newsmart.activity.SceneActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.SceneItem;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;

/**
 * 菜单弹出菜单对话框
 */
public class SceneMenuDialog extends Dialog implements View.OnClickListener, SwitchButton.OnCheckedChangeListener {
	private Context context = null;
	/**
	 * Runs on the thread that built the dialog. Message 0 resyncs both switches with the scene's
	 * stored flags, and message 101 ends a pending request.
	 */
	private Handler hdr = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					enable.initCheck(scene.isEnable());
					show.initCheck(scene.isShow());
					break;
				case 101:
					CnetMqtt.getInstance(context).clearStatus();
					// Dropping queued 101 messages here, and nulling the LoadDialog below, means a
					// request's outcome is handled once. A 101 arriving with no LoadDialog only
					// clears the CnetMqtt status.
					hdr.removeMessages(101);
					if (dialog != null) {
						dialog.closeDialog();
						dialog = null;
						// A positive arg1 counts as success and is passed to showToast as the
						// message. Zero or less shows the error text from msg.obj and puts the
						// switches back from the scene, which still holds its old flags.
						if (msg.arg1 > 0) {
							HintDialog.showToast(context, msg.arg1, null);
							closeDialog();
						} else {
							HintDialog.showHint(context, R.string.link_opt_error, (String) msg.obj);
							enable.initCheck(scene.isEnable());
							show.initCheck(scene.isShow());
						}
					}
					break;
			}
		}
	};

	/**
	 * Non-null while a delete or settings request waits for its reply. It is checked before
	 * sending, so a second request is not started.
	 */
	private LoadDialog dialog = null;
	private SceneItem scene = null;
	private SwitchButton enable = null;
	private SwitchButton show = null;

	/**
	 * Show is called last because it runs onCreate, which reads context and scene. A null scene
	 * returns before anything is set, so the dialog is never shown.
	 */
	public SceneMenuDialog(Context context, SceneItem scene) {
		super(context, R.style.BottomStyle);
		if (scene == null) {
			return;
		}
		this.context = context;
		this.scene = scene;

		Window window = this.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wl = window.getAttributes();
		// With bottom gravity, y offsets the window 20 pixels up from the bottom edge.
		wl.y = 20;
		window.setAttributes(wl);
		showDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_scene_menu);

		TextView hint = (TextView) findViewById(R.id.txt_hint);
		hint.setText(String.format(context.getString(R.string.scene_opt), scene.getName()));

		enable = (SwitchButton) findViewById(R.id.enable);
		show = (SwitchButton) findViewById(R.id.show);
		enable.initCheck(scene.isEnable());
		show.initCheck(scene.isShow());
		// Listeners are attached after initCheck, so setting the initial states cannot reach
		// onCheckedChanged and send a request.
		enable.setOnCheckedChangeListener(this);
		show.setOnCheckedChangeListener(this);

		findViewById(R.id.edit).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.shortcut).setOnClickListener(this);
	}

	private void showDialog() {
		if (!isShowing()) {
			show();
		}
	}

	private void closeDialog() {
		if (isShowing()) {
			cancel();
		}
	}


	public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	//添加快捷方式广播接受者
	public class MyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) { }
	}

	public class MyShortcutIntent {

		public MyShortcutIntent(Context context) {
			HintDialog.showToast(context,"ok");
		}


	}

	/**
	 * On Android O and later it asks the launcher to pin a shortcut through ShortcutManager, and
	 * does nothing if pinning is not supported. On older versions it sends the legacy
	 * INSTALL_SHORTCUT broadcast. Both paths launch NoDispalyActivity with the scene's topic,
	 * control and id as string extras.
	 */
	public void addShortcutBelowAndroidN(Context context) {

		//创建快捷方式
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);

			if (shortcutManager.isRequestPinShortcutSupported()) {
				int key = scene.getType();
				// The scene type indexes this table: type 0 gives scene_default and type 2 gives
				// scene_out. It covers types 0 to 4.
				int[] resid = {R.drawable.scene_default, R.drawable.scene_home, R.drawable.scene_out, R.drawable.scene_wakeup, R.drawable.scene_night};
				Icon icon = Icon.createWithResource(context, resid[key]);

				Intent intent = new Intent(context, NoDispalyActivity.class);
				//对于快捷方式的开启，我们可以封装一个intent
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("topic", "" + scene.getTopic());
				intent.putExtra("control", "" + scene.control());
				intent.putExtra("id", "" + scene.getSceneId());
				// The scene id doubles as the shortcut id, so pinning the same scene again reuses
				// that id.
				ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, "" + scene.getSceneId())
						.setIcon(icon).setShortLabel(scene.getName())
						.setIntent(intent).build();

				// MyReceiver is the target for the pin result, and its onReceive does nothing.
				PendingIntent shortcutCallbackIntent = PendingIntent.getBroadcast(context, 0,
						new Intent(context, MyReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
				shortcutManager.requestPinShortcut(pinShortcutInfo, shortcutCallbackIntent.getIntentSender());


			}
		} else {

			Intent shortcutIntent = new Intent(ACTION_ADD_SHORTCUT);

			//创建一个意图，指向你要打开的主Activity
			Intent intent = new Intent("android.intent.action.MAIN");

			intent.setClass(context, NoDispalyActivity.class);
			intent.putExtra("topic", "" + scene.getTopic());
			intent.putExtra("control", "" + scene.control());
			intent.putExtra("id", "" + scene.getSceneId());
			// 添加action和category属性（可选）

			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, scene.getName());

			//设置快捷方式的图标
			//ShortcutIconResource.fromContext()：通过上下文和资源ID加载资源
			int key = scene.getType();
			int[] resid = {R.drawable.scene_default, R.drawable.scene_home, R.drawable.scene_out, R.drawable.scene_wakeup, R.drawable.scene_night};
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(context, resid[key]);

			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);


			//发送生成快捷方式的广播
			context.sendBroadcast(shortcutIntent);
		}
	}

	@Override
	public void onClick(View v) {


		switch (v.getId()) {



			case R.id.edit:
				// Closes first so the menu is not left over the editor screen.
				closeDialog();
				Intent intent = new Intent(context, SceneActivity.class);
				intent.putExtra("scene", scene);
				context.startActivity(intent);
				break;
			case R.id.delete:
				GateContainer gateContainer = GateContainer.getInstance(context);
				// Non-admins are stopped here, before any confirmation appears.
				if (!gateContainer.getIsAdmin()) {
					HintDialog.showHint(context, R.string.not_admin, null);
					return;
				}
				HintDialog.showAsk(context, R.string.is_del_scene,scene.getName(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skips sending while another request is still waiting for its reply.
						if (SceneMenuDialog.this.dialog == null) {
							SceneMenuDialog.this.dialog = new LoadDialog(context,R.string.deleting);
							CnetMqtt.getInstance(context).sendMSG(hdr, 4,
									gateContainer.getGateName(scene.getGateId()),
									scene.getTopic(),scene.deleteCmd(), 10);
						}
					}
				},null);
				break;

			case R.id.shortcut:
				addShortcutBelowAndroidN(context);
                // Closes whether or not a shortcut was actually requested.
                closeDialog();

				break;
			case R.id.cancel:
				closeDialog();
				break;
		}
	}

	@Override
	public void onCheckedChanged(SwitchButton view, boolean check) {
		GateContainer gateContainer = GateContainer.getInstance(context);
		// Posting message 0, instead of resetting inline, puts the switch back after this callback
		// returns.
		if (!gateContainer.getIsAdmin()) {
			HintDialog.showHint(context, R.string.not_admin, null);
			hdr.sendEmptyMessage(0);
			return;
		}
		// The new value is applied only long enough to build updateCmd(). After the request, the
		// last two lines restore these originals, so the scene keeps its old values and a failed reply
		// can reset the switches from them.
		boolean enable = scene.isEnable();
		boolean show = scene.isShow();
		Logcat.i("onCheckedChanged==>view="+view.getId()+" check="+check+" origin: enable="+enable+" show="+show);
		switch (view.getId()){
			case R.id.enable:
				scene.setEnable(check);
				break;
			case R.id.show:
				scene.setShow(check);
				break;
		}
		// If a request is already pending, this change is not sent.
		if (dialog == null) {
			dialog = new LoadDialog(context, R.string.saving_set);
			CnetMqtt.getInstance(context).sendMSG(hdr, 3,
					gateContainer.getGateName(scene.getGateId()),
					scene.getTopic(), scene.updateCmd(), 10);
		}
		scene.setEnable(enable);
		scene.setShow(show);
	}
}
