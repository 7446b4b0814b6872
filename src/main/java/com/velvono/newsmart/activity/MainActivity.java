/*
 * Hosts the app's four-tab home screen and its pop-up add menu. onCreate sets the layout, wires
 * the tabs in initView, builds the menu in initMenuFragment and shows the home tab through
 * setFragment; tab taps route back to setFragment by layout id. The field mFragment holds the
 * current tab fragment and is read by setFragment, onKeyDown and onBackPressed. The user tab's
 * badge view is handed to GateContainer in initView and released in onDestroy. On API 26 and later
 * it also asks for fine location access at start.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.fragment.BaseFragment;
import com.velvono.newsmart.fragment.MainFragment;
import com.velvono.newsmart.fragment.RemoteFragment;
import com.velvono.newsmart.fragment.ShopFragment;
import com.velvono.newsmart.fragment.UserFragment;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemLongClickListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener, OnMenuItemClickListener, OnMenuItemLongClickListener {
	private Context context;

	/**
	 * Tab layouts in tab-index order: position in this array is the index setFragment takes, and
	 * it sizes the parallel tabImgs and tabNames arrays.
	 */
	private int[] ids = new int[] { R.id.lyt_home, R.id.lyt_remote, R.id.lyt_shop, R.id.lyt_user };
	private ImageView[] tabImgs = new ImageView[ids.length];
	private TextView[] tabNames = new TextView[ids.length];
	private View titleLyt;
	/**
	 * Null until the first setFragment call; setFragment compares its type to skip rebuilding the
	 * tab already shown.
	 */
	private BaseFragment mFragment = null;

	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always count as more than 2000 ms ago.
	 */
	private long exitTime = 0;
	private ContextMenuDialogFragment mMenuDialogFragment;

	/**
	 * Must run after setContentView and before setFragment, which indexes tabImgs and tabNames
	 * filled here.
	 */
	private void initView() {
		for (int i = 0; i < ids.length; i++) {
			View parent = findViewById(ids[i]);
			tabImgs[i] = (ImageView) parent.findViewById(R.id.tab_img);
			tabNames[i] = (TextView) parent.findViewById(R.id.tab_name);
			parent.setOnClickListener(this);
			if (ids[i] == R.id.lyt_user) {
				vUser = parent.findViewById(R.id.img_point);
			}
		}
		GateContainer.getInstance(context).setvUser(vUser);
	}

	/**
	 * Set in initView from the user tab and given back to GateContainer in onDestroy, so the two
	 * calls stay paired.
	 */
	private View vUser = null;
	/**
	 * Switches to tab i, where i is the index into ids; asking for the tab already shown returns
	 * early with no new fragment, and an index outside 0..3 changes nothing.
	 */
	private void setFragment(int i) {
		Logcat.v("setFragment: " + i + " curFrag=" + mFragment);
		switch (i) {
		case 0:
			if (mFragment instanceof MainFragment) {
				return;
			}
			mFragment = new MainFragment();
			break;
		case 1:
			if (mFragment instanceof RemoteFragment) {
				return;
			}
			mFragment = new RemoteFragment();
			break;
		case 2:
			if (mFragment instanceof ShopFragment) {
				return;
			}
			mFragment = new ShopFragment();
			break;
		case 3:
			if (mFragment instanceof UserFragment) {
				return;
			}
			mFragment = new UserFragment();
			break;
		default:
			return;
		}

		// The new fragment gets the shared title bar before the transaction attaches it.
		mFragment.setTitle(titleLyt);

		// Clearing every tab first leaves exactly one tab selected, the one at index i.
		for (int j = 0; j < ids.length; j++) {
			tabImgs[j].setSelected(false);
			tabNames[j].setSelected(false);
		}
		tabImgs[i].setSelected(true);
		tabNames[i].setSelected(true);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// replace removes whatever fragment sat in content_frame, so only the current tab's
		// fragment stays attached.
		fragmentTransaction.replace(R.id.content_frame, mFragment);
		fragmentTransaction.commit();
		Logcat.i("setFragment success");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.v("tsw onCreate==>" + getPackageName());
		setContentView(R.layout.activity_main);
		context = this;

		Intent it = getIntent();
		if (it != null) {
			// With the show_guide extra true, FamilyGuideActivity is opened 500 ms after this
			// screen starts; without the extra nothing extra opens.
			boolean bguide = it.getBooleanExtra("show_guide", false);
			Logcat.e("show_guide==" + bguide);
			if (bguide) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(context, FamilyGuideActivity.class));
					}
				}, 500);
			}
		}

		titleLyt = findViewById(R.id.title);
		findViewById(R.id.addBtn).setOnClickListener(this);

		initView();
		initMenuFragment();
		// The home tab is the one shown first; the tab arrays must be filled by initView before
		// this call.
		setFragment(0);

		Logcat.v("MainActivity request location sdk==>" + Build.VERSION.SDK_INT + " isGPSEnable=" + isGPSEnable());
		// Below API 26 no permission is requested here; request code 1 comes back to
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int permission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
			Logcat.w("ACCESS_FINE_LOCATION permission=" + permission);
			if (permission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			}
		}
	}

	private boolean isGPSEnable() {
		// 判断GPS是否打开
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void openGPS() {  // 跳转GPS设置界面
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, 2); // 设置完成后返回到原来的界面
	}

	/**
	 * Logs each permission with its result; an empty result array returns at once, and only the
	 * first result is checked, matching the single permission requested in onCreate. On denial a
	 * dialog offers to open this app's system details page.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Logcat.w("onRequestPermissionsResult requestCode="+requestCode+" per.len="+permissions.length+" gran.len="+grantResults.length);
		for(int i=0;i<permissions.length;i++)
			Logcat.w("******permissions="+permissions[i]+" grantResults="+grantResults[i]);
		if (grantResults.length == 0)
			return;
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			HintDialog.showAsk(this, R.string.set_location, null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
			}, null);
		}
	}

	@Override
	public void onClick(View v) {
		Logcat.v("MainActivity onClick==>" + v);
		switch (v.getId()) {
		case R.id.lyt_home:
			setFragment(0);
			break;
		case R.id.lyt_remote:
			setFragment(1);
			break;
		case R.id.lyt_shop:
			setFragment(2);
			break;
		case R.id.lyt_user:
			setFragment(3);
			break;

		// Checking the tag first keeps a second tap from showing the menu while it is already
		// added.
		case R.id.addBtn:
			FragmentManager fragmentManager = getSupportFragmentManager();
			if (fragmentManager.findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
				mMenuDialogFragment.show(fragmentManager, ContextMenuDialogFragment.TAG);
			}
			break;
		}
	}

	/**
	 * The shop tab gets the first chance at every key; when it reports the key handled, the
	 * activity's default handling is skipped.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mFragment instanceof ShopFragment) {
			if (((ShopFragment)mFragment).handleKey(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back steps in order: an open add menu is dismissed; else the home tab may consume it to
	 * leave edit mode; else two presses within 2000 ms exit. Example: exitTime 10000, press at
	 * 11500 gives 1500, not over 2000, so finish; a press at 12500 gives 2500 and only shows the
	 * toast again.
	 */
	@Override
	public void onBackPressed() {
		if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
			mMenuDialogFragment.dismiss();
		} else {
			if (mFragment instanceof MainFragment) {
				if (((MainFragment) mFragment).quitEdit()) {
					Logcat.v("quit exit");
					return;
				}
			}
			long curTime = System.currentTimeMillis();
			if (curTime - exitTime > 2000) {
				HintDialog.showToast(context, R.string.exit_string, null);
				exitTime = curTime;
				return;
			}

			finish();
		}
	}

	/**
	 * Built once in onCreate; the same dialog fragment is reshown by the add button, and taps and
	 * long taps both come back to this activity.
	 */
	private void initMenuFragment() {
		MenuParams menuParams = new MenuParams();
		int mActionBarSize = (int) getResources().getDimension(R.dimen.context_menu);
		menuParams.setActionBarSize(mActionBarSize);
		menuParams.setMenuObjects(getMenuObjects());
		menuParams.setClosableOutside(true);
		menuParams.setAnimationDuration(0);
		mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
		mMenuDialogFragment.setItemClickListener(this);
		mMenuDialogFragment.setItemLongClickListener(this);
	}

	private List<MenuObject> getMenuObjects() {
		List<MenuObject> menuObjects = new ArrayList<>();

		// titles and res are parallel arrays whose index is the menu position onMenuItemClick
		// switches on; adding an entry needs both arrays and that switch changed together.
		int[] titles = new int[] {R.string.none, R.string.scan, R.string.add_family, R.string.create_room, R.string.bind_gate, R.string.create_scene, R.string.add_device};
		int[] res = new int[] {R.drawable.close_menu, R.drawable.menu_scan, R.drawable.add_family, R.drawable.ico_room_add, R.drawable.add_gate, R.drawable.add_scene, R.drawable.add_device};
		for (int i=0; i<titles.length; i++) {
			MenuObject menuObject = new MenuObject(getString(titles[i]));
			menuObject.setResource(res[i]);
			menuObject.setBgResource(R.color.white);
			menuObjects.add(menuObject);
		}

		return menuObjects;
	}

	/**
	 * Position 0 does nothing; positions 3 to 6 open their screen only when GateContainer reports
	 * a family, otherwise showAskFamily is shown with that item's title.
	 */
	@Override
	public void onMenuItemClick(View clickedView, int position) {
		Logcat.v("onMenuItemClick-->" + position);
		switch (position) {
		case 0:
			break;

		case 1:
			Intent intentScan = new Intent(context, CaptureActivity.class);
			startActivity(intentScan);
			break;

		case 2:
			startActivity(new Intent(context, FamilyGuideActivity.class));
			break;

		case 3:
			if (GateContainer.getInstance(context).hasFamily()) {
				startActivity(new Intent(context, CreateRoomActivity.class));	// 添加房间
			} else {
				HintDialog.showAskFamily(this, getString(R.string.create_room));
			}
			break;

		case 4:
			if (GateContainer.getInstance(context).hasFamily()) {
				Intent intent = new Intent(context, BindGatewayActivity.class);
				startActivity(intent);	// 绑定网关
			} else {
				HintDialog.showAskFamily(this, getString(R.string.bind_gate));
			}
			break;

		case 5:
			if (GateContainer.getInstance(context).hasFamily()) {
				Intent it = new Intent(context, SelectSceneActivity.class);
				startActivity(it);	// 添加场景
			} else {
				HintDialog.showAskFamily(this, getString(R.string.create_scene));
			}
			break;

		case 6:
			if (GateContainer.getInstance(context).hasFamily()) {
				startActivity(new Intent(context, SelectDeviceActivity.class));	// 添加设备
			} else {
				HintDialog.showAskFamily(this, getString(R.string.add_device));
			}
			break;
		}
	}

	@Override
	public void onMenuItemLongClick(View clickedView, int position) {
		Logcat.v("onMenuItemLongClick-->" + position);
		onMenuItemClick(clickedView, position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logcat.v("tsw onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logcat.v("tsw onPause");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logcat.v("tsw onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logcat.v("tsw onStop");
	}
	
	/**
	 * Releases the badge view registered with GateContainer in initView.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.v("tsw onDestroy");
		GateContainer.getInstance(context).cancelvUser(vUser);
	}
}
