/*
 * Shows a camera's recording mode and SD-card space, lets an admin change the mode, and can format
 * the card. onCreate takes a DeviceInfo from the intent and fetches the settings. getRecord,
 * setRecord and sdcardFormat each log in on a background thread, call the device SDK and post the
 * result to hdr with what 0, 1 or 2. The shared dialog field acts as a busy flag: a request starts
 * only while it is null, and the handler closes and clears it before it reads the result. showUI
 * fills the views from the fetched RecordInfo and keeps nFrameSize, which setRecord later sends
 * back to the device.
 */
package com.velvono.newsmart.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.media.LoginHandle;
import com.macrovideo.sdk.media.LoginHelperEX;
import com.macrovideo.sdk.setting.DeviceRecordSettingEX;
import com.macrovideo.sdk.setting.DeviceSDCardFormatSettingEX;
import com.macrovideo.sdk.setting.RecordInfo;
import com.velvono.newsmart.R;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;

/**
 * 描述：摄像机的录像设置
 */
public class RecordSetActivity extends Activity implements View.OnClickListener {
    
    /**
     * Holds the activity so the handler and anonymous listeners can open dialogs and toasts.
     */
    private Context context = null;
    private DeviceInfo camera = null;
    private RadioButton autoRb, alarmRb, stopRb;
    /**
     * Stays 0 if showUI takes the no-card or card-error branch, or if no resolution flag is set,
     * and setRecordSetting then receives 0.
     */
    private int nFrameSize = 0;//录像分辨率等级
    /**
     * Non-null while a device request is running; getRecord, setRecord and sdcardFormat do nothing
     * while it is set.
     */
    private LoadDialog dialog = null;
    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity, the UI
     * thread, and handleMessage can touch views there.
     */
    private Handler hdr = new Handler() {
        public void handleMessage(Message msg) {
            int code = msg.arg1;
            // obj is null for format results (what 2) and when the SDK returned no info; printInfo
            // accepts null.
            RecordInfo info = (RecordInfo) msg.obj;
            Logcat.i("handle record message=" + msg.what + " result=" + code + " record===>\n" + printInfo(info));
            switch (msg.what) {
                case 0: {//get
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    // 256 means success for both get and set; any other code goes to the error
                    // path, including 0, which the worker sets when the SDK returned null.
                    if (code == 256) {
                        showUI(info);
                    }
                    else {
                        String error;
                        if (code == -257) {//网络出错
                            error = getString(R.string.camera_net_error);
                        }
                        else {
                            // For example, code 0 is put into the camera_data_error text rather
                            // than shown as a network error.
                            error = String.format(getString(R.string.camera_data_error), code);
                        }
                        // Closing the failure hint also closes the activity, since there is no
                        // data to show or edit.
                        HintDialog.showHint(context, R.string.record_get_fail, error).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                }
                break;
                case 1: {//set
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if (code == 256) {
                        HintDialog.showToast(context, R.string.save_suc, null);
                        // The activity closes only after a successful save; on failure it stays
                        // open so the user can save again.
                        finish();
                    }
                    else {
                        String error;
                        if (code == -257) {//网络出错
                            error = getString(R.string.camera_net_error);
                        }
                        else {
                            error = String.format(getString(R.string.camera_data_error), code);
                        }
                        HintDialog.showHint(context, R.string.record_set_fail, error);
                    }
                }
                break;
                case 2: {//format
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    // The format result is the raw return code from setSDCardFormat, so its
                    // success and error values differ from the get and set results.
                    if (code == 1001) {//格式化成功
                        HintDialog.showHint(context, R.string.format_setting_success, null);
                    }
                    else {
                        switch (code) {
                            case -1: {//网络出错
                                String error = getString(R.string.camera_net_error);
                                HintDialog.showHint(context, R.string.format_setting_fail, error);
                            }
                            break;
                            case 0: {//返回值错误
                                HintDialog.showHint(context, R.string.format_return_fail, "(code=" + code + ")");
                            }
                            break;
                            default: {
                                HintDialog.showHint(context, R.string.format_setting_fail, "(code=" + code + ")");
                            }
                        }
                    }
                }
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_set);
        context = this;
        // The camera must arrive as the parcelable extra "camera"; without it the activity closes
        // before any view is set up or any request is sent.
        camera = getIntent().getParcelableExtra("camera");
        if (camera == null) {
            finish();
            return;
        }
        
        ((TextView) findViewById(R.id.titleText)).setText(R.string.record_set);
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        backBtn.setVisibility(View.VISIBLE);
        // initView runs first so the radio buttons exist when the fetch result reaches showUI.
        initView();
        getRecord();
    }
    
    private void initView() {
        autoRb = (RadioButton) findViewById(R.id.rb_auto);
        // Each option shows its label with a smaller grey hint on a second line, parsed by
        // Html.fromHtml from the br, font and small tags.
        String subMsg = String.format("<br/><font color=\"#999999\"><small>%s</small></font>", getString(R.string.record_auto_hint));
        autoRb.setText(Html.fromHtml(getString(R.string.record_auto) + subMsg));
        
        alarmRb = (RadioButton) findViewById(R.id.rb_alarm);
        subMsg = String.format("<br/><font color=\"#999999\"><small>%s</small></font>", getString(R.string.record_alarm_hint));
        alarmRb.setText(Html.fromHtml(getString(R.string.record_alarm) + subMsg));
        
        stopRb = (RadioButton) findViewById(R.id.rb_stop);
        subMsg = String.format("<br/><font color=\"#999999\"><small>%s</small></font>", getString(R.string.record_stop_hint));
        stopRb.setText(Html.fromHtml(getString(R.string.record_stop) + subMsg));
        
        findViewById(R.id.btn_know).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_format).setOnClickListener(this);
    }
    
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void showUI(RecordInfo info) {
        int stat = info.getnRecordStat();
        // -11: 没有SD卡, -12: SD卡出错
        if (stat == -11 || stat == -12) {
            ((TextView) findViewById(R.id.txt_sdcard_stat)).setText(stat == -11 ? R.string.record_no_sdcard : R.string.record_sdcard_error);
            findViewById(R.id.lyt_hint).setVisibility(View.VISIBLE);
        }
        else {
            // Flags are checked from the highest resolution down and the first enabled one wins,
            // so a device with both D1 and VGA enabled gets 1002.
            if (info.isIs1080PEnable() || info.isIs720Enable()) {//1080P或720P分辨率
                nFrameSize = 1001;
            }
            else if (info.isIs960PEnable()) {//960P分辨率
                nFrameSize = 1007;
            }
            else if (info.isD1Enable()) {//D1分辨率
                nFrameSize = 1002;
            }
            else if (info.isVGAEnable()) {//vga分辨率
                nFrameSize = 1003;
            }
            else if (info.isCIFEnable()) {//cif分辨率
                nFrameSize = 1004;
            }
            else if (info.isQVGAEnable()) {//qvga分辨率
                nFrameSize = 1005;
            }
            // Sizes are shown in megabytes, and the remaining size is clamped to the range 0 to
            // total before display.
            int total = info.getnDiskSize();
            int useful = info.getnDiskRemainSize();
            if (useful < 0)
                useful = 0;
            if (useful > total)
                useful = total;
            TextView view = (TextView) findViewById(R.id.txt_size);
            // For example, a total of 30720 shows as "30.00G" and 512 shows as "512M";
            // String.format uses the default locale, so the decimal separator can vary.
            if (total >= 1024)
                view.setText(String.format("%.2f", (double) total / 1024) + "G");
            else
                view.setText(total + "M");
            view = (TextView) findViewById(R.id.txt_useful);
            if (useful >= 1024)
                view.setText(String.format("%.2f", (double) useful / 1024) + "G");
            else
                view.setText(useful + "M");
            // Auto recording takes precedence over alarm recording; when the device reports
            // neither, stop is checked.
            if (info.isbAutoRecord())
                autoRb.setChecked(true);
            else if (info.isbAlarmRecord())
                alarmRb.setChecked(true);
            else
                stopRb.setChecked(true);
            // The recording panel is shown only here; the card-error branch shows lyt_hint
            // instead.
            findViewById(R.id.lyt_record).setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
            case R.id.btn_know:
                finish();
                break;
            case R.id.btn_save:
                // Saving and formatting both need the admin flag from GateContainer; other users
                // only see the not_admin hint.
                if (GateContainer.getInstance(context).getIsAdmin())
                    setRecord(autoRb.isChecked(), alarmRb.isChecked());
                else
                    HintDialog.showHint(context, R.string.not_admin, null);
                break;
            case R.id.btn_format:
                if (GateContainer.getInstance(context).getIsAdmin())
                    HintDialog.showAsk(context, R.string.sdcard_format_hint, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sdcardFormat();
                        }
                    }, null);
                else
                    HintDialog.showHint(context, R.string.not_admin, null);
                break;
        }
    }
    
    private void getRecord() {
        Logcat.d("getRecord");
        // A call made while another request is pending is ignored, with no message to the user.
        if (dialog == null) {
            dialog = new LoadDialog(this, R.string.record_getting);
            new Thread() {
                public void run() {
                    // Every request logs in again and passes the new handle to the SDK call that
                    // follows.
                    LoginHandle loginHandle = LoginHelperEX.getDeviceParamEX(camera, 0);
                    RecordInfo info = DeviceRecordSettingEX.getRecordSetting(camera, loginHandle);
                    // A null result becomes code 0, which the handler reports as a data error.
                    int code = info != null ? info.getnResult() : 0;
                    Message msg = hdr.obtainMessage(0);
                    msg.arg1 = code;
                    msg.obj = info;
                    hdr.sendMessage(msg);
                }
            }.start();
        }
    }
    
    private void setRecord(final boolean isAuto, final boolean isAlarm) {
        Logcat.d("setRecord auto=" + isAuto + " alarm=" + isAlarm + " nFrameSize=" + nFrameSize);
        if (dialog == null) {
            dialog = new LoadDialog(this, R.string.record_setting);
            new Thread() {
                public void run() {
                    LoginHandle loginHandle = LoginHelperEX.getDeviceParamEX(camera, 0);
                    // nFrameSize is read on the worker thread when the call is made, so it carries
                    // whatever showUI last set.
                    RecordInfo info = DeviceRecordSettingEX.setRecordSetting(camera, isAuto, isAlarm, 1300, nFrameSize, 1000, loginHandle);
                    int code = info != null ? info.getnResult() : 0;
                    Message msg = hdr.obtainMessage(1);
                    msg.arg1 = code;
                    msg.obj = info;
                    hdr.sendMessage(msg);
                }
            }.start();
        }
    }
    
    private void sdcardFormat() {
        Logcat.d("sdcardFormat");
        if (dialog == null) {
            dialog = new LoadDialog(this, R.string.format_setting);
            new Thread() {
                public void run() {
                    LoginHandle loginHandle = LoginHelperEX.getDeviceParamEX(camera, 0);
                    // There is no RecordInfo here, so msg.obj stays null.
                    int code = DeviceSDCardFormatSettingEX.setSDCardFormat(camera, loginHandle);
                    Message msg = hdr.obtainMessage(2);
                    msg.arg1 = code;
                    hdr.sendMessage(msg);
                }
            }.start();
        }
    }
    
    /**
     * Builds a multi-line dump used only for logging, and returns "null" for missing info so the
     * handler's log line works for format results too.
     */
    private String printInfo(RecordInfo info) {
        if (info == null)
            return "null";
        else {
            StringBuilder msg = new StringBuilder();
            msg.append("isAuto=").append(info.isbAutoRecord()).append(" isAlarm=").append(info.isbAlarmRecord()).append(" isAudio=").append(info.isAudioEnable());
            msg.append("\nisSDCardFormatting=").append(info.isSDCardFormatting()).append(" isNewVersion=").append(info.isNewVersion());
            msg.append("\ngetnFrameSize=").append(info.getnFrameSize()).append(" isIs1080PEnable=").append(info.isIs1080PEnable());
            msg.append("\nisIs720Enable=").append(info.isIs720Enable()).append(" isIs960PEnable=").append(info.isIs960PEnable());
            msg.append("\nisD1Enable=").append(info.isD1Enable()).append(" isVGAEnable=").append(info.isVGAEnable());
            msg.append("\nisCIFEnable=").append(info.isCIFEnable()).append(" isQVGAEnable=").append(info.isQVGAEnable());
            msg.append("\nisQCIFEnable=").append(info.isQCIFEnable()).append(" getnRecordStat=").append(info.getnRecordStat());
            msg.append("\ngetnDiskSize=").append(info.getnDiskSize()).append(" getnDiskRemainSize=").append(info.getnDiskRemainSize());
            msg.append("\ngetnAudioEnable=").append(info.getnAudioEnable()).append(" getnFullRecordOP=").append(info.getnFullRecordOP());
            return msg.toString();
        }
    }
    
}
