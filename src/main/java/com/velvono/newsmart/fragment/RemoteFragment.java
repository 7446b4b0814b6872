/*
 * Shows a remote-control screen that turns button taps into Android key codes and publishes them
 * over MQTT to the gateway found for the current network connection. onCreateView registers a
 * Handler with CnetServer and inflates the layout. onStart then looks up the gateway and inflates
 * the on-screen keyboard once, wiring every button to onClick. Each message that reaches the
 * Handler repeats the gateway lookup and updates the no-connection hint. onClick picks a key code
 * for the tapped button and sends it together with the shared caps flag. onDestroyView unregisters
 * the Handler and resets the caps and keyboard state for the next view.
 */
package com.velvono.newsmart.fragment;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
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

public class RemoteFragment extends BaseFragment implements View.OnClickListener {
    private static final long SHOW_TIME = 100;
    private Vibrator vibrator = null;
    /**
     * Gateway matched to the current connection by refresh; while null, onClick neither vibrates
     * nor sends anything.
     */
    private GateItem gate = null;

    private TranslateAnimation showAnimation;
    private TranslateAnimation hideAnimation;

    private View mView;
    private View keyContainer;
    /**
     * Toggled by btn_key and reset to false in onDestroyView, so it describes only the current
     * view's keyboard placeholder.
     */
    boolean keyboardShown = false;
    /**
     * Every id here gets this fragment as its click listener in onStart, so each must exist in
     * fragment_remote or remote_key; a missing one makes findViewById return null and the
     * setOnClickListener call fail.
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
     * The 26 letter buttons in keyboard order; index i must name the same letter as index i of the
     * label arrays in refreshKey.
     */
    private final int[] ids_key = {
            R.id.btn_q, R.id.btn_w, R.id.btn_e, R.id.btn_r, R.id.btn_t, R.id.btn_y, R.id.btn_u, R.id.btn_i, R.id.btn_o, R.id.btn_p,
            R.id.btn_a, R.id.btn_s, R.id.btn_d, R.id.btn_f, R.id.btn_g, R.id.btn_h, R.id.btn_j, R.id.btn_k, R.id.btn_l,
            R.id.btn_z, R.id.btn_x, R.id.btn_c, R.id.btn_v, R.id.btn_b, R.id.btn_n, R.id.btn_m
    };

    /**
     * Bound to the thread that creates the fragment. Any message sent here by CnetServer reruns
     * the gateway lookup; queued what==0 messages are dropped first because refresh reads the
     * current state anyway, so they would only repeat it.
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

        // titleText and dlna come from BaseFragment and may be null, hence the checks.
        if (titleText != null)
            titleText.setText(R.string.remote_title);

        // The DLNA shortcut is only made visible and given a listener by this fragment.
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

        // Runs on every start so the no-connection hint matches the connection state at the moment
        // the screen comes back.
        refresh();

        // mView is set in onCreateView, which the fragment lifecycle runs before onStart.
        LinearLayout keyboardContainer = mView.findViewById(R.id.keyboardViewPlace1);
        if(keyboardContainer == null){
            Logcat.v("RemoteFragment keyboardContainer");
            return;
        }
        // keyboard already inflated
        View keyboardView = mView.findViewById(R.id.btn_1);
        // onStart repeats for the same view; without this check the keyboard would be inflated
        // into the placeholder a second time. After onDestroyView a new view lacks btn_1, so it is
        // inflated again there.
        if(keyboardView != null){
            return;
        }
        // With attachToRoot true, inflate returns the root it attached to, so keyContainer is the
        // keyboardViewPlace1 placeholder itself, not the remote_key root; btn_key shows and hides
        // that placeholder.
        keyContainer = LayoutInflater.from(context).inflate(R.layout.remote_key, keyboardContainer,true);
        if(keyContainer != null){
            // Looks up through mView so the fragment's own buttons and the just-inflated keyboard
            // buttons are all reached in one pass.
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

        // Paired with cancelHdr in onDestroyView, so the Handler stays registered for exactly one
        // view's lifetime.
        CnetServer.getInstance(context).addHdr(hdr);
        // Used for the 80 ms tap feedback in onClick.
        vibrator = (Vibrator)context.getSystemService(Service.VIBRATOR_SERVICE);

        // Moves from one own height below into place. hideAnimation does the reverse. Both take
        // 100 ms.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        showAnimation.setDuration(SHOW_TIME);

        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setDuration(SHOW_TIME);

        // Kept in mView for onStart, refresh and refreshKey.
        mView = inflater.inflate(R.layout.fragment_remote, container, false);
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logcat.v("RemoteFragment onDestroyView");

        // Unregisters and clears pending messages so no refresh queued for this view runs after it
        // is gone.
        CnetServer.getInstance(context).cancelHdr(hdr);
        hdr.removeMessages(0);
        // The next view starts lowercase, with its keyboard hidden.
        iscap = keyboardShown = false;
    }

    private void refresh(){
        // The string returned by isCnet is the key for the gateway lookup. A found gateway hides
        // tv_wifi; null shows it, e.g. no matching gateway → hint VISIBLE.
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
     * The parameter shadows the field. Relabels each letter button from the two parallel arrays,
     * e.g. i=10 is btn_a, shown as "a" or "A".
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
     * Caps state sent as the second argument of controlOTT with every key and shown in the letter
     * labels; declared here but reset in onDestroyView.
     */
    boolean iscap = false;
    @Override
    public void onClick(View view) {
        int id = view.getId();
        Logcat.v("remote click key==>" + id + " gate=" + gate);
        int key = 0;
        switch (id){
            case R.id.btn_cap:
                // The button's selected state holds the toggle. key stays 0, so the shared tail
                // vibrates when a gateway exists but sends nothing.
                boolean cap = !view.isSelected();
                view.setSelected(cap);
                iscap = cap;
                refreshKey(iscap);
                break;
            case R.id.btn_vol_up:
                key = KeyEvent.KEYCODE_VOLUME_UP;
                break;
            case R.id.btn_vol_down:
                key = KeyEvent.KEYCODE_VOLUME_DOWN;
                break;
            case R.id.btn_mute:
                key = KeyEvent.KEYCODE_VOLUME_MUTE;
                break;
            case R.id.btn_shut:
                // Power is sent only after the user confirms, and only if a gateway is known when
                // confirmation happens; the return skips the vibration at the end.
                HintDialog.showAsk(context, R.string.shut_down, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(gate != null){
                            CnetMqtt.getInstance(context).sendMSG(gate.getPub(), gate.controlOTT(KeyEvent.KEYCODE_POWER,false));
                        }
                    }
                },null);
                return;
            case R.id.btn_key:
                // keyContainer stays null until onStart has inflated the keyboard, so a tap before
                // that only logs.
                if(keyContainer == null){
                    Logcat.v("RemoteFragment onClick");
                    return;
                }
                if(!keyboardShown){
                    keyContainer.setVisibility(View.VISIBLE);
                }else{
                    keyContainer.setVisibility(View.GONE);
                }
                // keyboardShown starts false, so the first press sets the placeholder VISIBLE whatever its
                // initial state was.
                keyboardShown = !keyboardShown;
                return;
            case R.id.btn_up:
                key = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case R.id.btn_down:
                key = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case R.id.btn_left:
                key = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case R.id.btn_right:
                key = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case R.id.btn_ok:
                key = KeyEvent.KEYCODE_DPAD_CENTER;
                break;
            case R.id.btn_menu:
                key = KeyEvent.KEYCODE_MENU;
                break;
            case R.id.btn_back:
                key = KeyEvent.KEYCODE_BACK;
                break;
            case R.id.btn_home:
                key = KeyEvent.KEYCODE_HOME;
                break;
            // Digit and letter buttons map one-to-one onto KeyEvent codes; letter case is not part
            // of the code but travels in the iscap argument.
            case R.id.btn_1:
                key = KeyEvent.KEYCODE_1;
                break;
            case R.id.btn_2:
                key = KeyEvent.KEYCODE_2;
                break;
            case R.id.btn_3:
                key = KeyEvent.KEYCODE_3;
                break;
            case R.id.btn_4:
                key = KeyEvent.KEYCODE_4;
                break;
            case R.id.btn_5:
                key = KeyEvent.KEYCODE_5;
                break;
            case R.id.btn_6:
                key = KeyEvent.KEYCODE_6;
                break;
            case R.id.btn_7:
                key = KeyEvent.KEYCODE_7;
                break;
            case R.id.btn_8:
                key = KeyEvent.KEYCODE_8;
                break;
            case R.id.btn_9:
                key = KeyEvent.KEYCODE_9;
                break;
            case R.id.btn_0:
                key = KeyEvent.KEYCODE_0;
                break;
            case R.id.btn_q:
                key = KeyEvent.KEYCODE_Q;
                break;
            case R.id.btn_w:
                key = KeyEvent.KEYCODE_W;
                break;
            case R.id.btn_e:
                key = KeyEvent.KEYCODE_E;
                break;
            case R.id.btn_r:
                key = KeyEvent.KEYCODE_R;
                break;
            case R.id.btn_t:
                key = KeyEvent.KEYCODE_T;
                break;
            case R.id.btn_y:
                key = KeyEvent.KEYCODE_Y;
                break;
            case R.id.btn_u:
                key = KeyEvent.KEYCODE_U;
                break;
            case R.id.btn_i:
                key = KeyEvent.KEYCODE_I;
                break;
            case R.id.btn_o:
                key = KeyEvent.KEYCODE_O;
                break;
            case R.id.btn_p:
                key = KeyEvent.KEYCODE_P;
                break;
            case R.id.btn_a:
                key = KeyEvent.KEYCODE_A;
                break;
            case R.id.btn_s:
                key = KeyEvent.KEYCODE_S;
                break;
            case R.id.btn_d:
                key = KeyEvent.KEYCODE_D;
                break;
            case R.id.btn_f:
                key = KeyEvent.KEYCODE_F;
                break;
            case R.id.btn_g:
                key = KeyEvent.KEYCODE_G;
                break;
            case R.id.btn_h:
                key = KeyEvent.KEYCODE_H;
                break;
            case R.id.btn_j:
                key = KeyEvent.KEYCODE_J;
                break;
            case R.id.btn_k:
                key = KeyEvent.KEYCODE_K;
                break;
            case R.id.btn_l:
                key = KeyEvent.KEYCODE_L;
                break;
            case R.id.btn_z:
                key = KeyEvent.KEYCODE_Z;
                break;
            case R.id.btn_x:
                key = KeyEvent.KEYCODE_X;
                break;
            case R.id.btn_c:
                key = KeyEvent.KEYCODE_C;
                break;
            case R.id.btn_v:
                key = KeyEvent.KEYCODE_V;
                break;
            case R.id.btn_b:
                key = KeyEvent.KEYCODE_B;
                break;
            case R.id.btn_n:
                key = KeyEvent.KEYCODE_N;
                break;
            case R.id.btn_m:
                key = KeyEvent.KEYCODE_M;
                break;
            case R.id.btn_del:
                key = KeyEvent.KEYCODE_DEL;
                break;
            case R.id.btn_space:
                key = KeyEvent.KEYCODE_SPACE;
                break;
            case R.id.btn_enter:
                key = KeyEvent.KEYCODE_ENTER;
                break;

        }

        // Every case that breaks rather than returns reaches here. The tap vibrates whenever a
        // gateway exists, but only a positive key is sent, e.g. btn_a with caps on sends
        // controlOTT(KEYCODE_A, true), while btn_cap sends nothing.
        if (gate != null){
            vibrator.vibrate(80);
            if (key > 0)
                CnetMqtt.getInstance(context).sendMSG(gate.getPub(), gate.controlOTT(key,iscap));
        }
    }

}
