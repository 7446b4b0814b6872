/*
 * Shows the photos passed in the launching Intent in a swipeable pager and can push the photo on
 * screen to a DLNA renderer over Wi-Fi. Each page change stores the position in index and calls
 * play(null), which sets the title and, while a PushThread exists, queues that photo for it. The
 * push button either starts pushing (choosing a device, then play(dev) creates the worker and a
 * LoadDialog) or stops it by sending command 2 and dropping the worker. The worker reports the
 * first result through hdr on the main thread, which closes the dialog and then either marks the
 * button selected or shows a failure and ends the worker.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.MediaInfo;
import com.velvono.newsmart.data.PhotoFile;
import com.velvono.newsmart.utils.DlnaController;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.NetUtils;
import com.velvono.newsmart.utils.Util;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.SelectDlnaDialog;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;

public class PhotoActivity extends Activity implements View.OnClickListener{
    private Context context = null;
    private TextView title = null;
    private View push = null;
    private List<MediaInfo> photos = null;
    /**
     * Position of the photo on screen; initData keeps it inside the list, and afterwards it only
     * takes pager positions.
     */
    private int index = 0;
    /**
     * Non-null means push mode is on; push(), play() and hdr all branch on it.
     */
    private PushThread pushThd = null;

    private Handler hdr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logcat.v("PhotoActivity handleMessage=>"+msg.what);
            // A result that arrives after the user stopped pushing is ignored.
            if(pushThd==null) return;
            if(dialog!=null) {
                dialog.closeDialog();
                dialog = null;
            }

            switch (msg.what) {
                case 0:
                    HintDialog.showToast(context, R.string.push_fail, null);
                    // Command 0 ends the worker without sending stop to the renderer, since the
                    // push never succeeded.
                    pushThd.setCmd(0, null);
                    pushThd = null;
                    break;
                case 1:
                    HintDialog.showToast(context, R.string.push_suc, null);
                    push.setSelected(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.i("PhotoActivity onCreate");
        setContentView(R.layout.activity_photo);
        context = this;

        title = (TextView) findViewById(R.id.titleText);
        View back = findViewById(R.id.backBtn);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        push = findViewById(R.id.pushBtn);
        push.setOnClickListener(this);
        push.setVisibility(View.VISIBLE);

        initData();
        findView();
        // Sets the title for the starting photo; with no device, play() stops before anything is
        // pushed.
        play(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.i("PhotoActivity onDestroy");
        // Drops any result message still queued so hdr does not touch a destroyed activity.
        hdr.removeCallbacksAndMessages(null);
        if(pushThd!=null){
            // Command 2 stops playback on the renderer, after which the worker loop exits.
            pushThd.setCmd(2, null);
            pushThd = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backBtn:
                finish();
                break;
            case R.id.pushBtn:
                push();
                break;
        }
    }
    private void initData(){
        Intent it=getIntent();
        if(it!=null){
            photos=(List<MediaInfo>) it.getSerializableExtra("photos");
            index=it.getIntExtra("pos",0);
        }if(photos==null) photos=new ArrayList<>();
        Logcat.e("PhotoActivity photos size=="+photos.size()+" index="+index);
        // An out-of-range position falls back to the first photo, e.g. pos=5 with 3 photos gives
        // index 0; an empty list also leaves 0, and play() then finds no photo.
        if(index<0 || index>=photos.size()) index=0;
    }

    private void findView(){
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Logcat.e("destroyItem="+position+"==>"+object);
                if (object == null) return;
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a fresh image view loaded from the photo's path as a URI;
                // destroyItem removes it again.
                SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(PhotoActivity.this);
                String path=photos.get(position).getmPath();
                imageView.setImage(ImageSource.uri(path));
                Logcat.v("instantiateIte="+position+"==>"+path);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                Logcat.i("onPageSelected="+position);
                index=position;
                play(null);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setPageMargin(Util.convertDpToPixel(this, 10));
        pager.setCurrentItem(index);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
    }

    /**
     * push处理
     */
    private void push(){
        if(pushThd==null){
            if(NetUtils.isWifiConnected(PhotoActivity.this)) {
                // A single known device is used directly; otherwise the user picks one from the
                // dialog.
                if(DlnaActivity.listDev!=null && DlnaActivity.listDev.size()==1){
                    play(DlnaActivity.listDev.get(0));
                }else {
                    new SelectDlnaDialog(context, new SelectDlnaDialog.CallBack() {
                        @Override
                        public void onSelDevice(Device dev) {
                            // While a LoadDialog is showing, a first push is still pending, so a
                            // second device choice is ignored.
                            if(dialog==null) play(dev);
                        }
                    });
                }

            }else{
                HintDialog.showToast(PhotoActivity.this, R.string.no_wifi, null);
            }
        }else{
            // A second press turns push mode off.
            pushThd.setCmd(2, null);
            pushThd = null;
            push.setSelected(false);
            HintDialog.showToast(PhotoActivity.this, R.string.stop_push, null);
        }
    }

    private void play(Device dev){
        // Bounds-checked so an empty list or bad index yields null instead of throwing.
        MediaInfo photo=(index>=0 && index<photos.size())?photos.get(index):null;
        Logcat.i("play photo======>"+photo);
        if(photo==null) return;
        title.setText(photo.getmName());

        // Only a newly chosen device creates a worker and a loading dialog; page swipes pass null
        // and reuse the existing worker.
        if(dev!=null){
            pushThd=new PushThread(dev);
            dialog=new LoadDialog(context,R.string.pushing);
        }
        if(pushThd!=null) pushThd.setCmd(1,photo);
    }

    /**
     * Non-null only until the first push result arrives, because hdr clears it; later pushes from
     * swiping therefore send no result message.
     */
    private LoadDialog dialog=null;

    /**
     * 推送线程处理类
     */
    public class PushThread extends Thread{
        private boolean alive=true;
        private DlnaController controller=null;
        private int cmd=0;
        private Object arg=null;

        private PushThread(Device dev) {
            controller=new DlnaController(dev);
            // The worker starts as soon as it is built, so setCmd can be called right away.
            start();
        }

        public synchronized void setCmd(int cmd,Object arg){
            Logcat.v("setCmd===>cmd="+cmd+" arg="+arg);
            this.cmd=cmd;
            this.arg=arg;
            // Commands 0 and 2 both clear alive; with 2, the stop is still carried out before the
            // loop exits.
            if(cmd==0 || cmd==2) alive=false;
            // Wakes run() if it is waiting for a command.
            notifyAll();
        }

        @Override
        public void run() {
            while (true){
                int _cmd;
                Object _arg;
                boolean result=false;
                synchronized (this){
                    Logcat.w("waitCmd alive==>"+alive+" cmd="+cmd);
                    // The loop ends only when alive is false and no command is pending. For
                    // example, after setCmd(2) the first pass runs the stop, and the next pass
                    // sees cmd 0 and breaks.
                    if(!alive && cmd<=0) break;
                    if(cmd==0){
                        Logcat.v("wait");
                        try {
                            wait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    _cmd=cmd;
                    _arg=arg;
                    // The slot is cleared under the lock, so each command is taken exactly once.
                    cmd=0;
                    arg=null;
                }

                // The network calls run outside the lock, so setCmd on the UI thread never blocks
                // on them.
                switch (_cmd){
                    case 1:
                        if(_arg instanceof PhotoFile){
                            result=controller.setUrl(context, (MediaInfo) _arg);
                            // The short-circuit skips play() when setting the URL fails.
                            result=result &&  controller.play();
                        }
                        if(dialog!=null) hdr.sendEmptyMessage(result?1:0);
                        break;
                    case 2:
                        result=controller.stop();
                        break;
                }
                Logcat.i("push thread result="+result+" cmd="+_cmd+" arg="+_arg);
            }
            Logcat.e("push thread done");
        }
    }
}
