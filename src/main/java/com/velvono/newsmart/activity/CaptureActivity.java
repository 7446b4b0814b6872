/*
 * Scans codes with the camera and opens the screen that fits the decoded text. The preview
 * surface's callbacks drive the camera. surfaceCreated checks the camera permission and opens the
 * camera through initCamera, which also builds the CaptureActivityHandler and maps the on-screen
 * scan frame to camera coordinates in mCropRect. surfaceDestroyed tears both down. handleDecode
 * routes a decoded result: first JSON objects with a gate, wifi or family key, then text starting
 * with WIFI, then http links, and otherwise the raw text goes to ResultActivity. A family id is
 * looked up through HttpUtil, and the reply comes back to hdr, which opens JoinFamilyActivity on
 * success.
 */
package com.velvono.newsmart.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.FamilyItem;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;
import com.velvono.newsmart.zxing.camera.CameraManager;
import com.velvono.newsmart.zxing.uitls.BeepManager;
import com.velvono.newsmart.zxing.uitls.CaptureActivityHandler;
import com.velvono.newsmart.zxing.uitls.InactivityTimer;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * This activity opens the camera for scanning codes and dispatches the
 * decoded result to the matching screen.
 */
public final class CaptureActivity extends Activity implements
		View.OnClickListener, SurfaceHolder.Callback {

	/**
	 * Null until initCamera runs, and null again after surfaceDestroyed. restartPreviewAfterDelay
	 * checks for null before posting to it.
	 */
	private CaptureActivityHandler handler;
	private CameraManager cameraManager;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;

	private SurfaceView scanPreview = null;
	private RelativeLayout scanContainer;
	private RelativeLayout scanCropView;

	private SurfaceHolder holder = null;

	/**
	 * Scan frame in camera-preview pixels; it stays null until initCrop runs, so getCropRect can
	 * return null before then.
	 */
	private Rect mCropRect = null;
	private Context context = null;

    /**
     * Loading dialog for a family query; while it is non-null, further family codes start no new
     * query.
     */
    private LoadDialog dialog = null;

	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.v("CaptureActivity onCreate");
		// 保持Activity处于唤醒状态
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_capture);
		context = this;
		cameraManager = new CameraManager(getApplication());
		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);

		TextView titleText = (TextView) this.findViewById(R.id.titleText);
		titleText.setText(R.string.qrcode_scan);
		View backBtn = this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
        backBtn.setVisibility(View.VISIBLE);

		scanPreview = (SurfaceView) findViewById(R.id.capture_preview);
		holder = scanPreview.getHolder();

		scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
		scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);

		ImageView  scanLine = (ImageView) findViewById(R.id.capture_scan_line);
		// Moves the scan line from the top of its parent down by 90% of the parent's height every
		// 4.5 seconds, restarting endlessly.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.9f);
		animation.setDuration(4500);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		scanLine.startAnimation(animation);

		// The camera is opened from these surface callbacks, not from onCreate, so the preview
		// surface exists before openDriver gets the holder.
		holder.addCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    Logcat.v("CaptureActivity onDestroy");
		// Releases the beep and inactivity helpers created in onCreate; the camera itself is
		// closed in surfaceDestroyed.
		beepManager.close();
		inactivityTimer.shutdown();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logcat.v("*surfaceCreated Build.VERSION.SDK_INT=="+Build.VERSION.SDK_INT);
		inactivityTimer.onResume();
		// On Android 6.0 and later, the camera permission is checked at run time. If it is
		// missing, it is requested with code 1, and initCamera waits for
		// onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			int check = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			Logcat.w("camera permission=" + check);
			if (check != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
				return;
			}
		}
		initCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logcat.v("*surfaceDestroyed");
		inactivityTimer.onPause();
		if (handler != null) {
			// Stops the decode handler before the driver is closed, and nulls it so the next
			// initCamera builds a fresh one.
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Logcat.w("onRequestPermissionsResult requestCode="+requestCode+" per.len="+permissions.length+" gran.len="+grantResults.length);
		for (int i=0;i<permissions.length;i++) {
			Logcat.w("******permissions="+permissions[i]+" grantResults="+grantResults[i]);
		}
		// An empty result array means the permission request was interrupted, so nothing is done
		// and the camera stays closed.
		if (grantResults.length == 0) {
			return;
		}
		// Only the first entry is checked, because only the camera permission was requested.
		if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			initCamera();
		} else {
			// If permission is denied, a non-cancelable dialog offers the app's settings page or
			// closes the scanner.
			HintDialog.showAsk(this, R.string.set_camera, null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			}).setCancelable(false);
		}
	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param bundle
	 *            The extras
	 */
	public void handleDecode(Result rawResult, Bundle bundle) {
		// Each decode resets the inactivity timer and plays the beep and vibration before the text
		// is routed.
		inactivityTimer.onActivity();
		beepManager.playBeepSoundAndVibrate();
		String result = rawResult.getText();
		Logcat.e("handleDecode result==>" + result);

		try {
			// Non-JSON text throws here and is caught below, so it falls through to the plain-text
			// checks.
			JSONObject jo=new JSONObject(result);
			if(jo.has("gate")) {
				JSONObject jo1=jo.getJSONObject("gate");
				String mac=jo1.getString("mac");
				// A gate code passes its mac to BindGatewayActivity, which fills its device id
				// field from it.
				startActivity(new Intent(this,BindGatewayActivity.class).putExtra("mac",mac));
				finish();
				return;
			} else if (jo.has("wifi")) {
				JSONObject jo1=jo.getJSONObject("wifi");
				String ssid=jo1.getString("ssid");
				String pwd=jo1.getString("pwd");
				startActivity(new Intent(this, WifiCnetActivity.class).putExtra("ssid",ssid).putExtra("pwd",pwd));
				finish();
				return;
			} else if (jo.has("family")) {
                JSONObject jo1=jo.getJSONObject("family");
                String id=jo1.getString("id");
                // A query starts only for a non-empty id when none is already loading, and the
                // return keeps the scanner open until hdr gets the reply. If the id is empty or
                // the request is not sent, the text falls through the checks below and ends in
                // ResultActivity.
                if(!id.isEmpty() && dialog == null) {
                    if(HttpUtil.getInstance(this).queryFamily(hdr, id)) {
                        dialog = new LoadDialog(this, R.string.querying);
                        return;
                    }
                }
            }
		} catch (Exception e) {
			Logcat.e("parse qrcode error==>\n" + e.toString());
			e.printStackTrace();
		}

		// Example: "WIFI:S:home;T:WPA;P:secret;;" splits on ';' into WIFI:S:home, T:WPA and
		// P:secret. The S: part gives the ssid "home" (index 5 plus 2), and the P: part gives the
		// pwd "secret".
		if(result.startsWith("WIFI")) {//解析wifi账号结果
			String[] divide= result.split(";");
			String ssid=null;
			String pwd=null;
			for(int i=0;i<divide.length;i++) {
				if(divide[i].contains("S:")) {
					ssid=divide[i];
				} else if (divide[i].contains("P:")) {
					pwd=divide[i];
				}
			}
			Logcat.v("splits.size="+divide.length+" ssid="+ssid+" pwd="+pwd);
			if(ssid != null && pwd != null) {
				int s = ssid.indexOf("S:");
				int p = pwd.indexOf("P:");
				ssid = ssid.substring(s+2);
				pwd = pwd.substring(p+2);
				Logcat.d("ss="+s+" sp="+p+" s="+ssid+" p="+pwd);
				// An empty password is accepted, but an empty SSID falls through to the later
				// checks.
				if(ssid.length() > 0) {
					startActivity(new Intent(this, WifiCnetActivity.class).putExtra("ssid",ssid).putExtra("pwd",pwd));
					finish();
					return;
				}
			}
		}

		// Any text starting with http, https included, opens WebActivity with the whole text as
		// the url.
		if(result.startsWith("http")) {//打开web界面
			startActivity(new Intent(this, WebActivity.class).putExtra("url",result));
			finish();
			return;
		}
		
		// Fallback for all other text; this path does not finish the scanner.
		startActivity(new Intent(this, ResultActivity.class).putExtra("result",result));
	}

	/**
	 * Initialize the camera
	 */
	private void initCamera() {
		// Guards against opening the camera twice, since both surfaceCreated and the permission
		// callback call this method.
		if (cameraManager.isOpen()) {
			Logcat.e("initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(holder);
			if (handler == null) {
				// The handler is built only after openDriver succeeds, and an existing handler is
				// reused.
				handler = new CaptureActivityHandler(this, cameraManager,
						768);
			}
			initCrop();
		} catch (Exception e) {
			Logcat.e("Unexpected error initializing camera===>\n" + e.toString());
			e.printStackTrace();
			// Any failure while opening the camera shows a hint, and dismissing it closes the
			// scanner.
			HintDialog.showHint(context, R.string.camera_error, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			// Posts R.id.restart_preview to the decode handler after delayMS; if there is no
			// handler, nothing happens.
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	public Rect getCropRect() {
		return mCropRect;
	}

    /**
	 * 初始化截取的矩形区域
	 */
	private void initCrop() {
		// cameraWidth takes the resolution's y and cameraHeight takes its x, so the camera
		// resolution is read rotated against the layout.
		int cameraWidth = cameraManager.getCameraResolution().y;
		int cameraHeight = cameraManager.getCameraResolution().x;

		/** 获取布局中扫描框的位置信息 */
		int[] location = new int[2];
		scanCropView.getLocationInWindow(location);

		int cropLeft = location[0];
		// getLocationInWindow counts from the window top, so the status bar height is subtracted
		// to measure the frame's top from below the status bar.
		int cropTop = location[1] - getStatusBarHeight();

		int cropWidth = scanCropView.getWidth();
		int cropHeight = scanCropView.getHeight();

		/** 获取布局容器的宽高 */
		int containerWidth = scanContainer.getWidth();
		// Each edge is scaled from layout pixels to camera pixels by the ratio of camera size to
		// container size, with integer division. Example: a camera width of 720, container width
		// of 1080, frame left of 270 and frame width of 540 give x = 270*720/1080 = 180 and width
		// 360, so the rect spans 180 to 540.
		int containerHeight = scanContainer.getHeight();

		/** 计算最终截取的矩形的左上角顶点x坐标 */
		int x = cropLeft * cameraWidth / containerWidth;
		/** 计算最终截取的矩形的左上角顶点y坐标 */
		int y = cropTop * cameraHeight / containerHeight;

		/** 计算最终截取的矩形的宽度 */
		int width = cropWidth * cameraWidth / containerWidth;
		/** 计算最终截取的矩形的高度 */
		int height = cropHeight * cameraHeight / containerHeight;

		/** 生成最终的截取的矩形 */
		mCropRect = new Rect(x, y, width + x, height + y);
	}

	/**
	 * Reads the platform's internal status_bar_height dimen id by reflection and converts it to
	 * pixels. Any exception makes it return 0, which leaves cropTop uncorrected.
	 */
	private int getStatusBarHeight() {
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			return getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button simply closes the scanner.
		case R.id.backBtn:
			finish();
			break;

		default:
			break;
		}

	}

    @Override
    protected void onStart() {
        super.onStart();
        Logcat.v("CaptureActivity onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logcat.v("CaptureActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logcat.v("CaptureActivity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logcat.v("CaptureActivity onStart");
    }

	/**
	 * Created on the UI thread during construction, so its messages are handled there. Unlike the
	 * handler in BindGatewayActivity, a failed query here ends the scanner once its hint is
	 * dismissed.
	 */
	private Handler hdr = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 22: // query family result
					// Closes the loading dialog opened in handleDecode and clears it, so a later
					// family code can start a new query.
					if (dialog != null) {
						dialog.closeDialog();
						dialog = null;
					}
					if (msg.arg1 == 0) {
						Intent intent = new Intent(context, JoinFamilyActivity.class);
						intent.putExtra("family", (FamilyItem) msg.obj);
						startActivity(intent);
						finish();
					}  else if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                        // These two codes show LogoutDialog with msg.obj's text and keep the
                        // scanner open.
                        new LogoutDialog(context, (String) msg.obj);
                    } else {
						String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
						HintDialog.showHint(context, R.string.query_fail, error).setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
						return;
					}
					break;
			}
		}
	};
}
