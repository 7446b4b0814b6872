/*
 * Shows alarm snapshots in a swipeable pager and can save the current one to external storage. The
 * list and the start page come from the intent. Each page shows the cached file if it exists,
 * otherwise the bitmap from AlarmInfo.getBmp, otherwise the ResUtil.defAlarm placeholder, in which
 * case the page is flagged in loading. LoadAlarmImg posts message 10 to the registered handler,
 * which calls notifyDataSetChanged. getItemPosition then rebuilds only pages that were waiting and
 * now have a bitmap. Saving checks the storage write permission on Android 6 and later, copies the
 * file into a newSmart folder and has the media scanner index it.
 */
package com.velvono.newsmart.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.macrovideo.sdk.tools.Functions;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.AlarmInfo;
import com.velvono.newsmart.data.CameraDev;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.LoadAlarmImg;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.view.HintDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AlarmImgActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener{
    private Context context = null;
    private TextView title = null;
    private List<AlarmInfo> alarms = null;
    /**
     * Indexed like alarms; true means the page still shows the placeholder and must be rebuilt
     * once its bitmap arrives.
     */
    private boolean[] loading = null;
    private PagerAdapter adapter = null;
    private ViewPager viewPager = null;
    private Handler hdr = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logcat.v("AlarmImgActivity handleMessage=>" + msg.what);
            // 10: alarm image loaded, refresh pages
            if(msg.what == 10){
                // Dropping queued copies of message 10 lets one refresh cover a burst of finished
                // loads.
                hdr.removeMessages(10);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.v("AlarmImgActivity onCreate");
        setContentView(R.layout.activity_photo);
        context = this;
        Intent it = getIntent();
        alarms = (List<AlarmInfo>)it.getSerializableExtra("alarms");
        int pos = it.getIntExtra("pos", 0);
        if(alarms == null) alarms = new ArrayList<>();
        Logcat.e("AlarmImgActivity alarms size==" + alarms.size() + " pos=" + pos);
        // An out-of-range start page falls back to 0, e.g. pos 5 with 3 alarms; with an empty list
        // getPageTitle(0) returns "".
        if(pos < 0 || pos >= alarms.size()) pos = 0;

        title = (TextView)findViewById(R.id.titleText);
        View back = findViewById(R.id.backBtn);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        View save = findViewById(R.id.saveBtn);
        save.setOnClickListener(this);
        save.setVisibility(View.VISIBLE);

        loading = new boolean[alarms.size()];
        for(int i=0; i<loading.length; i++){
            loading[i] = false;
        }
        // The adapter must exist before the handler is registered, since message 10 calls it.
        adapter = getAdapter();
        // Registration is undone in onDestroy by cancelHdr.
        LoadAlarmImg.getInstance(context).addHdr(hdr);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setPageMargin(Util.convertDpToPixel(this, 10));
        viewPager.setCurrentItem(pos);
        // Keeps one page on each side built, so the neighbours of the shown page are already
        // loaded.
        viewPager.setOffscreenPageLimit(1);
        title.setText(adapter.getPageTitle(pos));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.i("AlarmImgActivity onDestroy");
        LoadAlarmImg.getInstance(context).cancelHdr(hdr);
        // Drops any refresh still queued so none runs after the activity is gone.
        hdr.removeMessages(10);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backBtn:
                finish();
                break;
            case R.id.saveBtn:
                Logcat.v("onclick save btn sdk==>" + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    Logcat.w("WRITE_EXTERNAL_STORAGE permission=" + permissionCheck);

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1; the answer arrives in onRequestPermissionsResult, which
                        // saves on grant.
                        ActivityCompat.requestPermissions((Activity)context, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        // Returning here defers the save until the user answers the permission
                        // prompt.
                        return;
                    }
                }
                save();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logcat.w("onRequestPermissionsResult requestCode=" + requestCode + " per.len=" + permissions.length
                + " gran.len=" + grantResults.length);
        for(int i=0; i<permissions.length; i++){
            Logcat.w("******permissions=" + permissions[i] + " grantResults=" + grantResults[i]);
        }
        // An empty result means the request ended without an answer, so nothing is done.
        if(grantResults.length == 0) return;
        // Only one permission was asked for, so the first result decides.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission Granted
            save();
        } else {
            // Permission Denied
            HintDialog.showAsk(this, R.string.save_img_permission, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's system settings page, where the user can grant the
                    // permission by hand.
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:"+getPackageName()));
                    startActivity(intent);
                }
            }, null);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Logcat.i("onPageSelected=" + position);
        title.setText(adapter.getPageTitle(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private PagerAdapter getAdapter(){
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return alarms.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its view, as instantiateItem returns the image view
                // itself.
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // The tag set in instantiateItem holds the page position.
                int pos = (int)((View)object).getTag();
                boolean refresh = loading[pos] && alarms.get(pos).getBmp(context) != null;
                Logcat.i("getItemPosition pos=" + pos + " need refresh=>" + refresh);
                // POSITION_NONE makes the pager destroy and rebuild this page, which then finds
                // the bitmap; other pages keep the default result and stay.
                if(refresh) return POSITION_NONE;
                return super.getItemPosition(object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if(position<0 || position>= alarms.size()) return "";
                return alarms.get(position).getDescription();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Logcat.e("destroyItem=" + position + "==>" + object);
                if(object == null) return;
                container.removeView((View)object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                SubsamplingScaleImageView img = new SubsamplingScaleImageView(AlarmImgActivity.this);
                AlarmInfo alarm = alarms.get(position);
                File file = alarm.getFile();
                Logcat.v("instantiateIte="+position+"==>exist=" + file.exists() + " file=" + file);
                // A file on disk is loaded by path, letting the subsampling view decode it in
                // tiles.
                if(file.exists()) {
                    loading[position] = false;
                    img.setImage(ImageSource.uri(file.getPath()));
                }else{
                    Bitmap bmp = alarm.getBmp(context);
                    // A null bitmap means the image has not arrived, so the page is flagged and
                    // the placeholder shown.
                    loading[position] = bmp == null;
                    img.setImage(ImageSource.bitmap(loading[position] ?
                            ResUtil.defAlarm : bmp));
                }
                Logcat.i("instantiateIte="+position+" done loading=" + loading[position]);
                // Stores the position for getItemPosition to read back.
                img.setTag(position);
                container.addView(img);
                return img;
            }
        };
    }

    private void save(){
        // Saves the image of the page now on screen.
        int pos = viewPager.getCurrentItem();
        AlarmInfo alarm = null;
        if(pos >=0 && pos < alarms.size()){
            alarm = alarms.get(pos);
        }
        Logcat.i("save pos=" + pos + " alarm=" + alarm);
        if(alarm == null) return;
        File file = alarm.getFile();
        // Only the file on disk can be saved; a page shown from a bitmap alone gets an error
        // toast.
        if(!file.exists()){
            HintDialog.showToast(AlarmImgActivity.this, R.string.img_src_error, null);
            return;
        }
        String path = Functions.GetSDPath();
        if(path == null){
            HintDialog.showToast(AlarmImgActivity.this, R.string.sdcard_error, null);
            return;
        }
        // mkdir creates only the last folder, and its result is just logged.
        File dir = new File(path + File.separator + "newSmart");
        if(!dir.exists()){
            Logcat.e("create file dir==>" + dir + " result=" + dir.mkdir());
        }
        // The device id is turned into a string key; if no camera matches, the concatenation below
        // writes the text "null" as the name.
        CameraDev dev = GateContainer.getInstance(context).getCamera(alarm.getDevId() + "");
        String devName = dev != null ? dev.getName() : null;
        // Example: description "12:30:05" and name "Cam" give "12-30-05(Cam).jpg" inside the
        // newSmart folder.
        String savePath = dir + File.separator + alarm.getDescription().replace(":", "-") + "("
                + devName + ").jpg";
        // Strips any colon still left anywhere in the path, such as one in the device name.
        savePath = savePath.replace(":", "");
        Logcat.i("save path==>" + savePath);
        if(copyFile(file, new File(savePath))) {
            // Scanning makes the new JPEG visible to gallery apps; the callback only logs.
            MediaScannerConnection.scanFile(this, new String[]{savePath}, new String[]{"image/jpeg"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Logcat.i("Scanned photo path=" + path + " uri=" + uri);
                        }
                    });
            HintDialog.showToast(AlarmImgActivity.this, R.string.screenshot_success, null);
        }else{
            HintDialog.showToast(AlarmImgActivity.this, R.string.file_error, null);
        }
    }

    private boolean copyFile(File src, File dst){
        // try-with-resources closes both streams even when a read or write throws.
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            out.flush();
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            Logcat.e("copyFile error!===>\n" + e.toString());
            e.printStackTrace();
        }
        return false;
    }
}
