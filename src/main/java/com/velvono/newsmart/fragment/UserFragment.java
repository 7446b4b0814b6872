/*
 * Shows the user menu with nickname and phone, and opens the settings, room, gateway, scene,
 * message and account screens. Renaming goes through EditDialog and then HttpUtil.renameNick, and
 * logging off goes through a confirmation and then HttpUtil.logoff. Both report back to one
 * Handler: what 7 for rename and 4 for logoff. The dialog field holds a LoadDialog while either
 * request is pending, and it blocks a second request until the Handler closes it. The message-dot
 * view is handed to GateContainer while the view exists.
 */
package com.velvono.newsmart.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.AboutActivity;
import com.velvono.newsmart.activity.FamilyManageActivity;
import com.velvono.newsmart.activity.FixPwdActivity;
import com.velvono.newsmart.activity.GatewayActivity;
import com.velvono.newsmart.activity.LanguageActivity;
import com.velvono.newsmart.activity.LoginActivity;
import com.velvono.newsmart.activity.MsgActivity;
import com.velvono.newsmart.activity.RoomActivity;
import com.velvono.newsmart.activity.SceneManageActivity;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.UserInfo;
import com.velvono.newsmart.utils.HttpUtil;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.EditDialog;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;
import com.velvono.newsmart.view.LogoutDialog;
import com.velvono.newsmart.view.ShareDialog;

public class UserFragment extends BaseFragment implements View.OnClickListener {
    private UserInfo user = null;
    private TextView name = null;
    /**
     * Non-null only while a rename or logoff request is pending; both click paths check it, and
     * the Handler closes and clears it.
     */
    private LoadDialog dialog = null;

    private Handler hdr = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // rename result
                case 7:
                    if (dialog != null){
                        dialog.closeDialog();
                        dialog = null;
                    }
                    // arg1 0 means success; the name is redrawn from UserInfo rather than from the
                    // typed text.
                    if (msg.arg1 == 0){
                        HintDialog.showToast(context, R.string.rename_suc, null);
                        name.setText(user.getNick());
                    }else{
                        // Codes 50000 and 50011 open a LogoutDialog with msg.obj; any other
                        // failure shows code and text, e.g. arg1 401 with obj "x" gives
                        // "code:401,msg:x".
                        if (msg.arg1 == 50000 || msg.arg1 == 50011){
                            new LogoutDialog(context, (String)msg.obj);
                        }else{
                            String error = String.format("code:%d,msg:%s", msg.arg1, msg.obj);
                            HintDialog.showHint(context, R.string.rename_fail, error);
                        }
                    }
                    break;
                // logoff result
                case 4:
                    if (dialog != null){
                        dialog.closeDialog();
                        dialog = null;
                    }
                    // Shows success and returns to login without checking arg1.
                    HintDialog.showToast(context, R.string.logoff_suc, null);
                    LoginActivity.toLogin(context);
                    break;
            }
        }
    };

    /**
     * The img_point view inside the menu_msg row, given to GateContainer in onCreateView and
     * withdrawn in onDestroyView.
     */
    private View vMsg = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (titleText != null)
            titleText.setText(R.string.tab_user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logcat.e("UserFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_user, container, false);


        name = view.findViewById(R.id.name);
        TextView phone = view.findViewById(R.id.phone);

        user = UserInfo.getInstance(context);
        name.setText(user.getNick());
        phone.setText(user.getPhone());

        int[] ids = {
                R.id.lyt_user, R.id.menu_share, R.id.menu_room, R.id.menu_gate, R.id.menu_scene, R.id.menu_msg, R.id.menu_set,
                R.id.app_share, R.id.menu_about, R.id.menu_fix, R.id.menu_quit};
        // Each id must exist in fragment_user, otherwise setOnClickListener is called on null.
        for (int i = 0; i < ids.length; i++) {
            View vClick = view.findViewById(ids[i]);
            vClick.setOnClickListener(this);
            if (ids[i] == R.id.menu_msg){
                vMsg = vClick.findViewById(R.id.img_point);
            }
        }
        // When the "login_path" preferences hold weixin_flag true, the menu_fix row that opens
        // FixPwdActivity is hidden.
        boolean weixin_flag = context.getSharedPreferences("login_path", Context.MODE_PRIVATE).getBoolean("weixin_flag", false);
        if (weixin_flag){
            view.findViewById(R.id.menu_fix).setVisibility(View.GONE);
        }

        GateContainer.getInstance(context).setvMsg(vMsg);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logcat.e("UserFragment onDestroyView");
        GateContainer.getInstance(context).cancelvMsg(vMsg);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.app_share:
                new ShareDialog(context);
                break;
            case R.id.lyt_user:
                final EditDialog dlg = new EditDialog(context, user.getNick());
                // The request starts on dismiss, only if the text is non-empty, differs from the
                // current nick and no request is pending, e.g. nick "Ann" left as "Ann" sends
                // nothing. The LoadDialog appears only if renameNick reports the request was
                // started.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Logcat.v("EditDialog onDismiss");
                        String name = dlg.getName();
                        if (!name.isEmpty() && !name.equals(user.getNick()) && UserFragment.this.dialog == null){
                            if (HttpUtil.getInstance(context).renameNick(hdr, name)) {
                                UserFragment.this.dialog = new LoadDialog(context, R.string.renaming);
                            }
                        }
                    }
                });
                break;
            case R.id.menu_about:
                context.startActivity(new Intent(context, AboutActivity.class));
                break;
            case R.id.menu_fix:
                context.startActivity(new Intent(context, FixPwdActivity.class));
                break;
            case R.id.menu_gate:
                // The gateway, room and scene screens open only when GateContainer reports a
                // family; otherwise showAskFamily is shown with that menu's title.
                if (GateContainer.getInstance(context).hasFamily())
                    context.startActivity(new Intent(context, GatewayActivity.class));
                else
                    HintDialog.showAskFamily(context, getString(R.string.menu_gate));
                break;
            case R.id.menu_msg:
                context.startActivity(new Intent(context, MsgActivity.class));
                break;
            case R.id.menu_quit:
                // Logoff starts only after confirmation and only if no other request is pending;
                // the LoadDialog is created only when logoff returns true.
                HintDialog.showAsk(context, R.string.quit_ask, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (UserFragment.this.dialog == null){
                            if (HttpUtil.getInstance(context).logoff(hdr)){
                                UserFragment.this.dialog = new LoadDialog(context, R.string.logoffing);
                            }
                        }
                    }
                }, null);
                break;
            case R.id.menu_room:
                if (GateContainer.getInstance(context).hasFamily()){
                    context.startActivity(new Intent(context, RoomActivity.class));
                }else{
                    HintDialog.showAskFamily(context, getString(R.string.menu_room));
                }
                break;
            case R.id.menu_scene:
                if (GateContainer.getInstance(context).hasFamily())
                    context.startActivity(new Intent(context, SceneManageActivity.class));
                else
                    HintDialog.showAskFamily(context, getString(R.string.menu_scene));
                break;
            case R.id.menu_set:
                context.startActivity(new Intent(context, LanguageActivity.class));
                break;
            case R.id.menu_share:
                context.startActivity(new Intent(context, FamilyManageActivity.class));
                break;
        }
    }

}
