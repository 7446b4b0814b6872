/*
 * Browses local media in four tabs (video, music, photo, documents), each a pager page with a
 * pull-to-refresh list fed by a shared MediaScanner, and starts a DLNA device search. All work
 * reaches the screen as messages on hdr: 0 selects the current tab, 1 to 4 carry scan results for
 * a tab and 10 to 13 ask a tab's list to redraw. Scanning is wired up only when storage permission
 * is held; onStart checks it every time, and a denial shows a button that requests it. searchHdr
 * takes the first search report, keeps the devices in listDev and stops the search, and onDestroy
 * detaches both handlers from the shared singletons.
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
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.MediaAdapter;
import com.velvono.newsmart.utils.AsynLoadImg;
import com.velvono.newsmart.utils.DlnaContaner2;
import com.velvono.newsmart.utils.ImgCache;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MediaScanner;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.view.HintDialog;

import java.util.List;

import org.cybergarage.upnp.Device;

public class DlnaActivity extends Activity implements View.OnClickListener {
    private Context context;
    /**
     * Tab order here fixes the page index everywhere: 0 video, 1 music, 2 photo, 3 documents,
     * matching messages 1 to 4 and 10 to 13.
     */
    private final int[] ids = { R.id.lyt_video, R.id.lyt_music, R.id.lyt_photo, R.id.lyt_doc };
    private ImageView tabImgs[] = new ImageView[ids.length];
    private TextView tabNames[] = new TextView[ids.length];
    private View lytOpen = null;
    private TextView title = null;
    private ViewPager viewPager = null;
    /**
     * Filled lazily by instantiateItem, so an entry stays null until its page has been built;
     * every use checks for null.
     */
    private MediaAdapter[] adapters = new MediaAdapter[ids.length];
    /**
     * Shared by all four adapters; it posts its results to hdr only after refreshUI(true) gives it
     * that handler.
     */
    private MediaScanner media = null;

    /**
     * Static, so the list outlives this activity. onCreate clears it and searchHdr replaces it with the
     * searched devices.
     */
    public static List<Device> listDev = null;
    private DlnaContaner2 dlnaC = null;

    private void initView() {
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            tabImgs[i] = (ImageView) view.findViewById(R.id.tab_img);
            tabNames[i] = (TextView) view.findViewById(R.id.tab_name);
            view.setOnClickListener(this);
        }

        lytOpen = findViewById(R.id.lyt_open);
        findViewById(R.id.btn_open).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        PagerAdapter adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return ids.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Logcat.e("destroyItem=" + position + "==>" + object);
                // Nothing to remove when no view was returned for this position.
                if (object == null)
                    return;
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Logcat.e("instantiateItem=" + position);
                View view = getLayoutInflater().inflate(R.layout.layout_media, null);
                // Each page gets its own adapter bound to its pull-to-refresh layout, with the
                // page position telling the adapter which media type it lists.
                adapters[position] = new MediaAdapter(context, (PullToRefreshLayout) view.findViewById(R.id.pull_to_refresh), position, media);
                ListView listView = (ListView) view.findViewById(R.id.listView);
                listView.setAdapter(adapters[position]);
                container.addView(view);
                return view;
            }
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                Logcat.e("onPageSelected=" + position);
                // Swiping and tab clicks both end here, so title, highlight and refresh follow the
                // visible page.
                setTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        viewPager.setAdapter(adapter);
        // The 10 dp gap is converted to pixels for the current screen density.
        viewPager.setPageMargin(Util.convertDpToPixel(context, 10));
        viewPager.setCurrentItem(0);
        // A limit of 3 with four pages keeps every page within reach of the current one, so once
        // built, pages and their adapters are not destroyed while swiping.
        viewPager.setOffscreenPageLimit(ids.length -1);
    }

    private void setTab(int position) {
        Logcat.v("setTab: " + position);
        // Positions outside 0 to 3 return before any array is indexed.
        switch (position) {
            case 0:
                title.setText(R.string.tab_video);
                break;
            case 1:
                title.setText(R.string.tab_music);
                break;
            case 2:
                title.setText(R.string.tab_photo);
                break;
            case 3:
                title.setText(R.string.tab_doc);
                break;
            default:
                return;
        }

        for (int i = 0; i < ids.length; i++) {
            tabImgs[i].setSelected(false);
            tabNames[i].setSelected(false);
        }
        tabImgs[position].setSelected(true);
        tabNames[position].setSelected(true);

        // A page not yet built is skipped; message 0 calls this again later for the current page.
        if (adapters[position] != null) {
            adapters[position].autoRefresh();
        }
    }

    private boolean hasPermission() {
        boolean ret = true;
        Logcat.v("DlnaActivity hasPermission Build.VERSION.SDK_INT==" + Build.VERSION.SDK_INT);
        // Below Android 6.0 permissions are granted at install, so only newer versions need the
        // runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ContextCompat
                    .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Logcat.w("WRITE_EXTERNAL_STORAGE permission=" + permission);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Detaches the scanner, empties every built adapter and drops pending messages 0 to 4, so no
     * queued tab selection or scan result lands afterwards.
     */
    private void clear() {
        media.setHdr(null);
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] != null) {
                adapters[i].clear();
            }
        }
        hdr.removeMessages(0);
        hdr.removeMessages(1);
        hdr.removeMessages(2);
        hdr.removeMessages(3);
        hdr.removeMessages(4);
    }

    /**
     * Shared by onStart and the permission result: granted wires the scanner to hdr and schedules
     * tab selection, denied shows the open button and tears down whatever was loaded.
     */
    private void refreshUI(boolean hasPermission) {
        Logcat.v("refreshUI==>" + hasPermission);
        if (hasPermission) {
            lytOpen.setVisibility(View.GONE);
            media.setHdr(hdr);
            // After 500 ms message 0 calls setTab on the current page, which triggers that
            // adapter's autoRefresh if the page exists by then.
            hdr.sendEmptyMessageDelayed(0, 500);
        } else {
            lytOpen.setVisibility(View.VISIBLE);
            clear();
            title.setText(R.string.apply_permission);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.v("DlnaActivity onCreate");
        // Empties the device list left by an earlier instance before a new search can fill it.
        if (listDev != null)
            listDev.clear();
        dlnaC = DlnaContaner2.getInstance();
        // searchHdr receives device search results from the shared DlnaContaner2.
        dlnaC.addHdr(searchHdr);
        setContentView(R.layout.activity_dlna);
        context = this;
        media = new MediaScanner(context);

        title = (TextView) findViewById(R.id.titleText);
        View view = findViewById(R.id.backBtn);
        view.setOnClickListener(this);
        view.setVisibility(View.VISIBLE);
        
        initView();

        // The image loader is a singleton, so this activity's handler stays registered there until
        // onDestroy cancels it.
        AsynLoadImg.getInstance(context).setHdr(hdr);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logcat.v("DlnaActivity onStart");
        // Checked on each start, so a permission granted or revoked in system settings while the
        // screen was in the background is picked up on return.
        boolean hasPermission = hasPermission();
        refreshUI(hasPermission);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("DlnaActivity onDestroy");
        clear();
        // Unregistering from both singletons stops them from posting to this activity's handlers
        // after it is destroyed.
        AsynLoadImg.getInstance(context).cancelHdr(hdr);
        dlnaC.cancelHdr(searchHdr);
        searchHdr.removeMessages(0);
        // clear only drops messages 0 to 4, so the redraw messages 10 to 13 are dropped here.
        hdr.removeMessages(10);
        hdr.removeMessages(11);
        hdr.removeMessages(12);
        hdr.removeMessages(13);
        // Empties the shared image cache, releasing the images this screen loaded.
        ImgCache.getInstance().evictAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logcat.w("onRequestPermissionsResult requestCode=" + requestCode + " per.len=" + permissions.length + " gran.len=" + grantResults.length);
        for (int i = 0; i < permissions.length; i++) {
            Logcat.w("******permissions=" + permissions[i] + " grantResults=" + grantResults[i]);
        }
        // An empty result array, which Android delivers when the request is interrupted, is
        // ignored.
        if (grantResults.length == 0)
            return;

        // Only the first result is read, since btn_open asks for a single permission.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshUI(true);
        } else {
            HintDialog.showAsk(DlnaActivity.this, R.string.permission_storage, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens this app's system settings page, where the user can grant the
                    // permission by hand after a denial.
                    Intent memIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    startActivity(memIntent);
                }
            }, null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.lyt_video:
                viewPager.setCurrentItem(0);
                break;
            case R.id.lyt_music:
                viewPager.setCurrentItem(1);
                break;
            case R.id.lyt_photo:
                viewPager.setCurrentItem(2);
                break;
            case R.id.lyt_doc:
                viewPager.setCurrentItem(3);
                break;
            case R.id.btn_open:
                // Request code 1 is not checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logcat.v("DlnaActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logcat.v("DlnaActivity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logcat.v("DlnaActivity onStop");
    }

    private Handler hdr = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Logcat.v("DlnaActivity handleMessage msg=>" + msg.what);
            switch (msg.what) {
                // 10..13: refresh the list of the matching tab
                case 10:
                case 11:
                case 12:
                case 13:
                    // Drops queued duplicates of the same redraw request, so a burst of them
                    // causes one notifyDataSetChanged.
                    hdr.removeMessages(msg.what);
                    // Maps message 10 to 13 onto tab 0 to 3, e.g. 12 redraws the photo list.
                    int t = msg.what - 10;
                    if (adapters[t] != null) {
                        adapters[t].notifyDataSetChanged();
                    }
                    break;
                case 0:
                    setTab(viewPager.getCurrentItem());
                    break;
                // 1..4: scanned data for the matching tab
                case 1:
                case 2:
                case 3:
                case 4:
                    // Maps message 1 to 4 onto tab 0 to 3, e.g. 2 adds to the music list.
                    int i = msg.what - 1;
                    if (adapters[i] != null) {
                        adapters[i].addList((List) msg.obj);
                    }
                    // arg1 is passed as a string resource id, the same way the R.string values are
                    // passed elsewhere, so senders put one there.
                    HintDialog.showToast(context, msg.arg1, null);
                    break;
                default:
                    break;
            }
        }
    };

    private Handler searchHdr = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // When the search reports, this drops its own pending reports, keeps the found
            // devices in listDev and stops searching.
            if (msg.what == 0)
            {
                searchHdr.removeMessages(0);
                listDev = dlnaC.getmDevices();
                dlnaC.cancelHdr(searchHdr);
                dlnaC.stopSearch();
                Logcat.v("DlnaActivity--" + listDev.size());
            }
        }
    };
}
