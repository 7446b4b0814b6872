/*
 * Asks the user to install or update a companion APK bundled in the app's assets. The "update"
 * extra picks the wording, and "conflict" decides whether the system uninstaller for another fixed
 * package is opened after the installer. On Android M and later the install button first needs
 * WRITE_EXTERNAL_STORAGE; if it is missing, the permission is requested and
 * onRequestPermissionsResult continues the install. install() copies the asset into the cache
 * directory, starts the package installer and reports success, and the activity finishes only on
 * success.
 */
package com.velvono.newsmart.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PlugActivity extends Activity {
    private Context context = null;
    private boolean conflict = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("PlugActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug);
        context = this;

        Intent it = getIntent();
        conflict = it.getBooleanExtra("conflict", false);
        boolean update = it.getBooleanExtra("update", false);
        Logcat.e("mei plug is conflict?=" + conflict + " update?=" + update);

        TextView txtContent = (TextView) findViewById(R.id.txt_content);
        txtContent.setText(update ? R.string.plug_upgrade_hint : R.string.plug_install_hint);
        Button btnInstall = (Button) findViewById(R.id.btn_install);
        btnInstall.setText(update ? R.string.update : R.string.install);
        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sdk=Build.VERSION.SDK_INT;
                Logcat.v("onclick install btn sdk==>"+sdk);
                if(sdk>=Build.VERSION_CODES.M) {
                    int per= ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Logcat.w("WRITE_EXTERNAL_STORAGE permission=" + per);
                    if (per!= PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    else if(install()) finish();
                }else if(install()) finish();
            }
        });

        View btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private boolean install() {
        String status = Environment.getExternalStorageState();
        // Installation is refused unless external storage is mounted, even though the APK itself
        // goes into the cache directory.
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            HintDialog.showToast(context, R.string.sdcard_error, null);
            return false;
        }
        String apkPath = context.getCacheDir() + "/meiPlug.apk";
        if (!copyApkFromAssets("meiPlug.apk", apkPath)) {
            HintDialog.showToast(context, R.string.file_error, null);
            return false;
        }
        Logcat.i("install meiPlug app");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the installer read the content URI that FileProvider hands out.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File file = new File(apkPath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//API 24(Android7.0) uri
            // From Android 7.0 a plain file URI cannot be shared with another app, so a
            // FileProvider URI is used; the authority must match the provider the app declares.
            uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.velvono.newsmart.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Logcat.v("uri=="+uri);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
        // The uninstaller opens right after the installer, so both screens are stacked for the
        // user.
        if (conflict) uninstall();
        return true;
    }

    private void uninstall() {
        Logcat.e("uninstall conflict v380 app");
        Uri packageURI = Uri.fromParts("package", "com.macrovideo.v380", null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        // Needed because this intent is started as its own task.
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(uninstallIntent);
    }

    /**
     * Copies the asset in 8192-byte chunks until read returns -1 at the end. Returns true only
     * after a full copy; any exception is logged and gives false, and try-with-resources closes
     * both streams either way.
     */
    private boolean copyApkFromAssets(String fileName, String path) {
        boolean copyIsFinish = false;
        try (InputStream is = context.getAssets().open(fileName);
             FileOutputStream fos = new FileOutputStream(new File(path))) {
            byte[] buffer = new byte[8192];
            int count = 0;
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
            fos.close();
            is.close();
            copyIsFinish = true;
        } catch (Exception e) {
            Logcat.e("copyApkFromAssets error!===>\n" + e.toString());
            e.printStackTrace();
        }
        return copyIsFinish;
    }

    /**
     * 授权处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logcat.w("onRequestPermissionsResult requestCode=" + requestCode+" per.len="+permissions.length+" gran.len="+grantResults.length);
        for(int i=0;i<permissions.length;i++)
            Logcat.w("******permissions="+permissions[i]+" grantResults="+grantResults[i]);
        // An empty result means the request was cancelled, so nothing is done.
        if(grantResults.length==0) return;

        // Only the first entry is checked because a single permission was requested.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (install()) finish();
        } else {
            // On denial the user is offered the app's system settings page to grant the permission
            // there.
            HintDialog.showAsk(this, R.string.set_install, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("PlugActivity onDestroy");
    }
}
