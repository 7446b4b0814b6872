/*
 * Shows a pending app update, then downloads and installs it through one CircularProgressButton
 * whose progress doubles as its state: 0 idle, 100 downloaded, -1 failed, other values while
 * downloading. onCreate reads the AppItem and force flag from the intent. A click at 0 checks the
 * storage permission and calls startDown, which hands the AppItem and the handler to AsynDown. The
 * handler turns what=0 messages into a progress display read from app.getProgress. It turns a
 * what=1 message into success or failure, after which a click installs or resets. With force set,
 * back cannot leave the screen.
 */
package com.velvono.newsmart.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.AppItem;
import com.velvono.newsmart.utils.AsynDown;
import com.velvono.newsmart.utils.Logcat;
import com.dd.CircularProgressButton;
import com.velvono.newsmart.view.HintDialog;

import java.io.File;

public class UpdateActivity extends Activity {

    private CircularProgressButton startBtn;
    private TextView hintTxt;
    /**
     * The activity itself, kept for use inside the anonymous listener classes.
     */
    private Context context;
    private AppItem app = null;
    private AsynDown asyn = null;
    /**
     * When true, back only shows a toast.
     */
    private boolean force = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("UpdateActivity onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);
        context = this;

        Intent intent = getIntent();
        if (intent != null) {
            app = (AppItem) intent.getSerializableExtra("app");
            force = intent.getBooleanExtra("force", false);
        }
        Logcat.e("AppItem==" + app + " is force update?=" + force);
        // Without an AppItem nothing below can work, so the activity closes and the return skips
        // the view setup.
        if (app == null) {
            finish();
            return;
        }

        startBtn = (CircularProgressButton) findViewById(R.id.start);
        hintTxt = (TextView) findViewById(R.id.txt_hint);
        TextView txt = (TextView) findViewById(R.id.txt_version);
        txt.setText(String.format(getString(R.string.new_version), app.getVer()));
        txt = (TextView) findViewById(R.id.txt_content);
        txt.setText(app.getContent());

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other progress, as during a download, falls through every branch; startDown
                // also makes the button unclickable until the done message arrives.
                if (startBtn.getProgress() == 0) {
                    //check write permissions
                    Logcat.v("onclick startBtn start sdk==>" + Build.VERSION.SDK_INT);
                    // From Android 6.0 the write permission is granted at runtime; if it is
                    // missing, the request is made and the download starts later from
                    // onRequestPermissionsResult instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int per = ContextCompat.checkSelfPermission(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        Logcat.w("WRITE_EXTERNAL_STORAGE permission=" + per);
                        if (per != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            return;
                        }
                    }

                    startDown();
                } else if (startBtn.getProgress() == 100) {
                    //intent install
                    install();
                } else if (startBtn.getProgress() == -1) {
                    //reset
                    hintTxt.setVisibility(View.GONE);
                    // Back to 0, so the next click starts a fresh download.
                    startBtn.setProgress(0);
                }
            }
        });
    }

    private void startDown() {
        // The download needs mounted external storage; otherwise only a toast is shown and the
        // button stays at 0.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            HintDialog.showToast(context, R.string.sdcard_error, null);
            return;
        }

        app.initProgress();
        asyn = new AsynDown(context, handler, app);
        // Clicks stay blocked until the handler's done message makes the button clickable again.
        startBtn.setClickable(false);
        hintTxt.setVisibility(View.VISIBLE);
        hintTxt.setText(R.string.downing);
        hintTxt.setTextColor(Color.BLUE);
        // Posts the first progress update at once, so the button shows the starting value.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        Logcat.w("onRequestPermissionsResult requestCode=" + requestCode
                + " per.len=" + permissions.length + " gran.len=" + grantResults.length);
        for (int i = 0; i < permissions.length; i++) {
            Logcat.w("******permissions=" + permissions[i] + " grantResults=" + grantResults[i]);
        }

        // An empty result, as when the request is interrupted, is ignored and the button stays at
        // 0.
        if (grantResults.length == 0)
            return;

        // requestCode is not checked; only the first result, for the single permission asked for
        // in the click listener, decides.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDown();
        } else {
            //open the app details settings so the permission can be granted
            HintDialog.showAsk(this, R.string.set_write, null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    }, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("UpdateActivity onDestroy");
        // Stops the download and drops queued progress messages, so they are not handled after
        // destroy; only what=0 is removed.
        if (asyn != null)
            asyn.stopDown();
        handler.removeMessages(0);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called; even without force, the activity only finishes
        // after the user confirms the dialog.
        if (force) {
            HintDialog.showToast(context, R.string.force_update, null);
        } else {
            HintDialog.showAsk(context, R.string.cancel_update, null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null);
        }
    }

    private void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the installer read the content URI built through FileProvider; setFlags replaces
        // any flags already on the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File file = app.getFile();
        Uri dataUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataUri = FileProvider.getUriForFile(context.getApplicationContext(),
                    "com.velvono.newsmart.fileprovider", file);
        } else {
            dataUri = Uri.fromFile(file);
        }

        Logcat.v("uri==" + dataUri);
        intent.setDataAndType(dataUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Created during activity construction, so it is bound to the main thread's looper and may
     * touch views; it is shared with AsynDown through startDown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    //update progress
                    handler.removeMessages(0);
                    int value = app.getProgress();
                    Logcat.e("handleMessage update progress=>" + value);
                    startBtn.setText(value + "%");
                    startBtn.setProgress(value);
                    break;
                case 1:
                    //download done
                    Logcat.e("handleMessage update done=>" + msg.obj);
                    handler.removeMessages(0);
                    // An arg1 of 0 means success and sets progress 100, so the next click
                    // installs; any other code sets -1, so the next click resets.
                    if (msg.arg1 == 0) {
                        hintTxt.setText(R.string.down_suc);
                        hintTxt.setTextColor(getResources().getColor(R.color.txt_green));
                        startBtn.setProgress(100);
                    } else {
                        // For example arg1=2 with obj "timeout" gives "code:2,msg:timeout".
                        String msgError = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        hintTxt.setText(String.format(getString(R.string.down_fail), msgError));
                        hintTxt.setTextColor(Color.RED);
                        startBtn.setProgress(-1);
                    }
                    startBtn.setClickable(true);
                    break;
                default:
                    break;
            }
        }
    };
}
