package com.velvono.newsmart.fragment;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.DlnaActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.CnetServer;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;

/**
 * Remote-control screen. Each button maps to a numeric code that is sent over MQTT to the gateway
 * found for the current network. While no gateway matches, nothing is sent.
 */
public class RemoteFragment extends BaseFragment implements View.OnClickListener {
    private static final long SHOW_TIME = 100;
    private Vibrator vibrator = null;
    private GateItem gate = null;

    private TranslateAnimation showAnimation;
    private TranslateAnimation showAnimation1;

    private View mView;
    private View keyContainer;
    boolean flag = false;
    /**
     * Every button that gets this fragment as its click listener. onStart calls setOnClickListener
     * on each lookup without a null check, so every id here must resolve inside mView once
     * remote_key is inflated.
     */
    private final int[] ids = {
            R.id.btn_shut, R.id.btn_vol_down, R.id.btn_key, R.id.btn_vol_up, R.id.btn_mute,
            R.id.btn_up, R.id.btn_left, R.id.btn_right, R.id.btn_down, R.id.btn_ok, R.id.btn_menu, R.id.btn_back, R.id.btn_home,
            R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_0,
            R.id.btn_q, R.id.btn_w, R.id.btn_e, R.id.btn_r, R.id.btn_t, R.id.btn_y, R.id.btn_u, R.id.btn_i, R.id.btn_o, R.id.btn_p,
            R.id.btn_a, R.id.btn_s, R.id.btn_d, R.id.btn_f, R.id.btn_g, R.id.btn_h, R.id.btn_j, R.id.btn_k, R.id.btn_l,
            R.id.btn_cap, R.id.btn_z, R.id.btn_x, R.id.btn_c, R.id.btn_v, R.id.btn_b, R.id.btn_n, R.id.btn_m,
            R.id.btn_del, R.id.btn_space, R.id.btn_enter
    };

    /**
     * Letter buttons only. They are in the same order as smallword and bigword in refreshKey,
     * because refreshKey labels ids_key[i] with element i of those arrays. All three must stay the
     * same length (26) and order.
     */
    private final int[] ids_key = {
            R.id.btn_q, R.id.btn_w, R.id.btn_e, R.id.btn_r, R.id.btn_t, R.id.btn_y, R.id.btn_u, R.id.btn_i, R.id.btn_o, R.id.btn_p,
            R.id.btn_a, R.id.btn_s, R.id.btn_d, R.id.btn_f, R.id.btn_g, R.id.btn_h, R.id.btn_j, R.id.btn_k, R.id.btn_l,
            R.id.btn_z, R.id.btn_x, R.id.btn_c, R.id.btn_v, R.id.btn_b, R.id.btn_n, R.id.btn_m
    };

    /**
     * CnetServer posts here when the connection changes. Pending what==0 messages are dropped, so
     * a burst of them leads to one refresh. Messages with other what values still refresh once
     * each.
     */
    private Handler hdr = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hdr.removeMessages(0);
            refresh();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (titleText != null)
            titleText.setText(R.string.remote_title);

        if (dlna != null){
            dlna.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(context, DlnaActivity.class));
                }
            });
            dlna.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs before the keyboard checks so the Wi-Fi hint is updated even when the keyboard
        // placeholder is missing.
        refresh();

        LinearLayout keyboardContainer = mView.findViewById(R.id.keyboardViewPlace1);
        if(keyboardContainer == null){
            Logcat.v("RemoteFragment keyboardContainer");
            return;
        }
        // keyboard already inflated
        View keyboardView = mView.findViewById(R.id.btn_1);
        if(keyboardView != null){
            return;
        }
        // onStart runs every time the fragment becomes visible. The btn_1 check above stops the
        // keyboard from being inflated twice. With attachToRoot true, inflate returns
        // keyboardContainer itself, so btn_key shows and hides the whole placeholder.
        keyContainer = LayoutInflater.from(context).inflate(R.layout.remote_key, keyboardContainer,true);
        if(keyContainer != null){
            // ids mixes buttons from fragment_remote and remote_key. Both are only reachable
            // through mView after this inflation.
            for (int i = 0; i < ids.length; i++) {
                View view = mView.findViewById(ids[i]);
                view.setOnClickListener(this);
            }
        }else{
            Logcat.v("RemoteFragment keyContainer");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logcat.v("RemoteFragment onCreateView");

        // Registered here and removed in onDestroyView, so each recreated view registers the
        // handler exactly once.
        CnetServer.getInstance(context).addHdr(hdr);
        vibrator = (Vibrator)context.getSystemService(Service.VIBRATOR_SERVICE);

        // Moves from one own height below into place. showAnimation1 does the reverse. Both take
        // 100 ms.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        showAnimation.setDuration(SHOW_TIME);

        showAnimation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        showAnimation1.setDuration(SHOW_TIME);

        mView = inflater.inflate(R.layout.fragment_remote, container, false);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logcat.v("RemoteFragment onDestroyView");

        CnetServer.getInstance(context).cancelHdr(hdr);
        hdr.removeMessages(0);
        // The next view starts lowercase, with its keyboard hidden.
        iscap = flag = false;
    }

    /**
     * gate becomes null when no gateway matches the reported MAC. That shows tv_wifi and makes
     * onClick skip both vibration and sending.
     */
    private void refresh(){
        String mac = CnetServer.getInstance(context).isCnet();
        gate = GateContainer.getInstance(context).getGate(mac);
        Logcat.v("refresh gate===>" + gate);
        if (mView != null){
            TextView tvWifi = mView.findViewById(R.id.tv_wifi);
            if (tvWifi != null)
                tvWifi.setVisibility(gate != null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The lookup is by index: ids_key[i] gets bigword[i] when iscap is true, otherwise
     * smallword[i].
     */
    private void refreshKey(boolean iscap){
        String[] smallword = {
                "q", "w", "e", "r", "t", "y", "u", "i", "o", "p",
                "a", "s", "d", "f", "g", "h", "j", "k", "l",
                "z", "x", "c", "v", "b", "n", "m"
        };
        String[] bigword = {
                "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P",
                "A", "S", "D", "F", "G", "H", "J", "K", "L",
                "Z", "X", "C", "V", "B", "N", "M"
        };
        for (int i = 0; i < ids_key.length; i++) {
            Button btn = mView.findViewById(ids_key[i]);
            btn.setText(iscap == true ? bigword[i] : smallword[i]);
        }

    }

    /**
     * Shift state. Each letter sends the same code in both cases, and this flag travels alongside
     * the code in controlOTT.
     */
    boolean iscap = false;
    @Override
    public void onClick(View view) {
        int id = view.getId();
        Logcat.v("remote click key==>" + id + " gate=" + gate);
        // 0 means there is nothing to send. btn_cap and any unlisted id leave it at 0, so such a
        // press only vibrates.
        int key = 0;
        switch (id){
            case R.id.btn_cap:
                // The button's selected state is the source of truth, and iscap mirrors it.
                boolean cap = !view.isSelected();
                view.setSelected(cap);
                iscap = cap;
                refreshKey(iscap);
                break;
            case R.id.btn_vol_up:
                key = 24;
                break;
            case R.id.btn_vol_down:
                key = 25;
                break;
            case R.id.btn_mute:
                key = 164;
                break;
            case R.id.btn_shut:
                // Power-off asks first and returns, so there is no vibration. gate is read when
                // the dialog is confirmed, not when the button is tapped.
                HintDialog.showAsk(context, R.string.shut_down, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(gate != null){
                            CnetMqtt.getInstance(context).sendMSG(gate.getPub(), gate.controlOTT(26,false));
                        }
                    }
                },null);
                return;
            // Returns before the send block because showing the keyboard is purely local.
            // keyContainer stays null if onStart stopped before inflating.
            case R.id.btn_key:
                if(keyContainer == null){
                    Logcat.v("RemoteFragment onClick");
                    return;
                }
                if(!flag){
                    keyContainer.setVisibility(View.VISIBLE);
                }else{
                    keyContainer.setVisibility(View.GONE);
                }
                // flag starts false, so the first press sets the placeholder VISIBLE whatever its
                // initial state was.
                flag = !flag;
                return;
            case R.id.btn_up:
                key = 19;
                break;
            case R.id.btn_down:
                key = 20;
                break;
            case R.id.btn_left:
                key = 21;
                break;
            case R.id.btn_right:
                key = 22;
                break;
            case R.id.btn_ok:
                key = 23;
                break;
            case R.id.btn_menu:
                key = 82;
                break;
            case R.id.btn_back:
                key = 4;
                break;
            case R.id.btn_home:
                key = 3;
                break;
            case R.id.btn_1:
                key = 8;
                break;
            case R.id.btn_2:
                key = 9;
                break;
            case R.id.btn_3:
                key = 10;
                break;
            case R.id.btn_4:
                key = 11;
                break;
            case R.id.btn_5:
                key = 12;
                break;
            case R.id.btn_6:
                key = 13;
                break;
            case R.id.btn_7:
                key = 14;
                break;
            case R.id.btn_8:
                key = 15;
                break;
            case R.id.btn_9:
                key = 16;
                break;
            case R.id.btn_0:
                key = 7;
                break;
            case R.id.btn_q:
                key = 45;
                break;
            case R.id.btn_w:
                key = 51;
                break;
            case R.id.btn_e:
                key = 33;
                break;
            case R.id.btn_r:
                key = 46;
                break;
            case R.id.btn_t:
                key = 48;
                break;
            case R.id.btn_y:
                key = 53;
                break;
            case R.id.btn_u:
                key = 49;
                break;
            case R.id.btn_i:
                key = 37;
                break;
            case R.id.btn_o:
                key = 43;
                break;
            case R.id.btn_p:
                key = 44;
                break;
            case R.id.btn_a:
                key = 29;
                break;
            case R.id.btn_s:
                key = 47;
                break;
            case R.id.btn_d:
                key = 32;
                break;
            case R.id.btn_f:
                key = 34;
                break;
            case R.id.btn_g:
                key = 35;
                break;
            case R.id.btn_h:
                key = 36;
                break;
            case R.id.btn_j:
                key = 38;
                break;
            case R.id.btn_k:
                key = 39;
                break;
            case R.id.btn_l:
                key = 40;
                break;
            case R.id.btn_z:
                key = 54;
                break;
            case R.id.btn_x:
                key = 52;
                break;
            case R.id.btn_c:
                key = 31;
                break;
            case R.id.btn_v:
                key = 50;
                break;
            case R.id.btn_b:
                key = 30;
                break;
            case R.id.btn_n:
                key = 42;
                break;
            case R.id.btn_m:
                key = 41;
                break;
            case R.id.btn_del:
                key = 67;
                break;
            case R.id.btn_space:
                key = 62;
                break;
            case R.id.btn_enter:
                key = 66;
                break;

        }

        // Vibrates for every press that reaches here while a gateway is known, even when key is 0.
        if (gate != null){
            vibrator.vibrate(80);
            if (key > 0)
                CnetMqtt.getInstance(context).sendMSG(gate.getPub(), gate.controlOTT(key,iscap));
        }
    }

}
