/*
 * Lets the user bind a gateway to their family by entering a name and a device id. The device id
 * can be prefilled from a "mac" extra in both onCreate and onNewIntent. A click on the
 * CircularProgressButton is routed by its progress value: 0 validates the input and sends the bind
 * request, 100 closes the screen, and -1 resets the form after a failure. While the request runs,
 * an endless ValueAnimator moves the progress between 1 and 99, and the handler hdr stops it when
 * the reply message arrives. A reply with code 50039 can lead, through a family query, to
 * JoinFamilyActivity.
 */
package com.velvono.newsmart.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.FamilyItem;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.dd.CircularProgressButton;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;

public class BindGatewayActivity extends Activity {
    private Context context;

    private CircularProgressButton startBtn;
    private EditText nameEdit;
    private EditText didEdit;
    private TextView hintTxt;
    private View scan;
    private ValueAnimator anim;
    /**
     * Loading dialog shown while a family query runs; while it is non-null, a second query cannot
     * start.
     */
    private LoadDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("BindGatewayActivity onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_bind_gateway);
        startBtn = (CircularProgressButton) findViewById(R.id.start);
        nameEdit = (EditText) findViewById(R.id.edit_name);
        didEdit= (EditText) findViewById(R.id.edit_did);
        hintTxt=(TextView) findViewById(R.id.txt_hint);
        scan= findViewById(R.id.scan);

        // Runs only after didEdit is looked up, since processIntent writes into it.
        processIntent();

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A decoded gateway code starts this activity again with a "mac" extra, which
                // processIntent copies into the device id field.
                startActivity(new Intent(context,CaptureActivity.class));
            }
        });

        initAnim();

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress 0 means idle. The form is locked and the animation started only when
                // bindgate returns true, meaning the input passed and the request was sent.
                // Clickable stays false until hdr handles the reply.
                if(startBtn.getProgress() == 0) {
                    if(bindgate()) {
                        Logcat.v("onclick startBtn start");
                        startBtn.setClickable(false);
                        anim.start();
                        hintTxt.setVisibility(View.VISIBLE);
                        hintTxt.setText(R.string.binding);
                        hintTxt.setTextColor(Color.BLUE);
                        nameEdit.setEnabled(false);
                        didEdit.setEnabled(false);
                        scan.setEnabled(false);
                    }
                } else if (startBtn.getProgress() == 100) {
                    // Only a successful bind reply sets progress to 100, so a click in that state
                    // closes the screen.
                    finish();
                } else if (startBtn.getProgress() == -1) {
                    // Progress -1 marks a failed bind; this branch makes the form editable again
                    // and returns the button to 0, so the next click retries.
                    hintTxt.setVisibility(View.GONE);
                    nameEdit.setEnabled(true);
                    didEdit.setEnabled(true);
                    scan.setEnabled(true);
                    startBtn.setProgress(0);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logcat.v("BindGatewayActivity onNewIntent==>" + intent);
        // setIntent is needed because processIntent reads getIntent(); without it, the earlier
        // intent's extra would be read again.
        setIntent(intent);
        processIntent();
        //处理intent
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("BindGatewayActivity onDestroy");
        // Cancelling the infinite animator stops it from updating startBtn after the activity is
        // gone.
        anim.cancel();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a bind request is pending, since the animator keeps running until
        // hdr receives the reply.
        if(anim.isRunning()) {
            HintDialog.showToast(context, R.string.binding, null);
            return;
        }
        finish();
    }

    private void processIntent() {
        Intent intent = getIntent();
        String mac = null;
        if (intent != null) {
            mac = intent.getStringExtra("mac");
        }
        Logcat.v("processIntent==>mac="+mac);
        // The field is overwritten only when the extra is present, so text the user typed is kept
        // when none is sent.
        if (mac != null) {
            didEdit.setText(mac);
        }
    }

    private void initAnim() {
        // The range stops short of 0, 100 and -1, which the click listener treats as the idle,
        // success and failure states. The guard in the update listener keeps every update inside
        // that band.
        anim = ValueAnimator.ofInt(1, 99);
        anim.setDuration(1500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                if(value > 0 && value < 100)
                    startBtn.setProgress(value);
            }
        });
        // Repeats until hdr cancels it, so the button keeps cycling from 1 to 99 for as long as
        // the request takes.
        anim.setRepeatCount(ValueAnimator.INFINITE); // 循环次数
        anim.setRepeatMode(ValueAnimator.RESTART); // 循环的模式
    }

    /**
     * Returns true only when a family exists, the name and id are non-empty, the name fits the
     * byte limit, and HttpUtil reports the request as sent. Each failed check shows its own hint
     * and leaves the form unlocked.
     */
    private boolean bindgate() {
        if(!GateContainer.getInstance(context).hasFamily()) {
            HintDialog.showAskFamily(this,getString(R.string.bind_gate));
            return false;
        }

        String name = nameEdit.getText().toString().trim();
        String deviceId = didEdit.getText().toString().trim();
        // The limit counts encoded bytes, not characters. With Android's UTF-8 default, 29 ASCII
        // letters pass, while ten CJK characters take 30 bytes and are rejected.
        int nameLen = name.getBytes().length;
        Logcat.e("name="+name +" len="+name.length() +" bytes="+nameLen+" deviceId="+deviceId);
        if (name.isEmpty()) {
            HintDialog.showToast(context, R.string.name_error, null);
            return false;
        }
        if (nameLen > 29) {
            HintDialog.showToast(context, R.string.length_error, null);
            return false;
        }
        if(deviceId.isEmpty()) {
            HintDialog.showToast(context, R.string.did_error, null);
            return false;
        }

        // The id is sent upper-cased, and hdr is passed so the reply can come back to it as a
        // message.
        if(!HttpUtil.getInstance(context).bindGate(hdr,name,deviceId.toUpperCase())) {
            return false;
        }

        return true;
    }

    /**
     * Created during construction on the UI thread, so it binds to that thread's looper and can
     * touch views directly.
     */
    private Handler hdr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 25: // bind gate result
                    // Every bind reply ends the animation before the button is set to its final
                    // state of 100 or -1.
                    anim.cancel();
                    if (msg.arg1 == 0) {
                        hintTxt.setText(R.string.bind_suc);
                        hintTxt.setTextColor(getResources().getColor(R.color.txt_green));
                        startBtn.setProgress(100);
                    } else {
                        String error = null;
                        Logcat.i("msg.obj==>"+msg.obj);
                        // The failure text is split on '|', and the first part is shown as the
                        // message. Example: obj "taken|abc" with arg1 50039 shows
                        // code:50039,msg:taken and uses "abc" as the family id below.
                        String[] splits= ((String)msg.obj).split("\\|");
                        for (int i=0;i<splits.length;i++) {
                            Logcat.v("split "+i+"==>"+splits[i]);
                        }
                        error = String.format("code:%d,msg:%s",msg.arg1, splits[0]);
                        hintTxt.setText(String.format(getString(R.string.bind_fail),error));
                        hintTxt.setTextColor(Color.RED);
                        startBtn.setProgress(-1);
                        // These two codes pass the first part to LogoutDialog instead of offering
                        // anything further.
                        if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                            new LogoutDialog(context, splits[0]);
                        } else if (msg.arg1 == 50039){
                            // the gateway already belongs to a family; the last part is its id
                            final String id=splits[splits.length - 1];
                            HintDialog.showAsk(context, R.string.bind_hint, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog check keeps repeated taps from starting a second
                                    // query while one is loading, and the dialog is created only
                                    // if the request was sent.
                                    if(dialog == null && HttpUtil.getInstance(context).queryFamily(hdr, id)) {
                                        dialog = new LoadDialog(context, R.string.querying);
                                    }
                                }
                            },null);
                        }
                    }
                    // Re-enabled after every reply, so the next tap can either reset the form (-1)
                    // or close the screen (100).
                    startBtn.setClickable(true);
                    break;

                case 22: // query family result
                    // Closes the loading dialog opened by the 50039 branch before acting on the
                    // query result.
                    if (dialog != null) {
                        dialog.closeDialog();
                        dialog = null;
                    }
                    if (msg.arg1 == 0) {
                        // On success, the FamilyItem in msg.obj is handed to JoinFamilyActivity
                        // and this screen closes.
                        Intent intent = new Intent(context, JoinFamilyActivity.class);
                        intent.putExtra("family", (FamilyItem) msg.obj);
                        startActivity(intent);
                        finish();
                    }  else if (msg.arg1 == 50000 || msg.arg1 == 50011) {
                        new LogoutDialog(context, (String) msg.obj);
                    } else {
                        String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                        // Any other failure shows a hint and leaves this screen as it is.
                        HintDialog.showHint(context, R.string.query_fail, error);
                        return;
                    }
                    break;
            }

        }
    };
}
