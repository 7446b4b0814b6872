/*
 * Bottom sheet with two share rows and a cancel row. Each share row calls WXUtil.wxShare and then
 * closes the sheet.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.WXUtil;

public class ShareDialog extends Dialog implements View.OnClickListener
{
    private Context context = null;

    public ShareDialog(Context context) {
        super(context, R.style.BottomStyle);
        this.context = context;
        // Gravity is set before show() so the window opens at the bottom of the screen.
        getWindow().setGravity(Gravity.BOTTOM);
        showDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);

        findViewById(R.id.lyt_wx).setOnClickListener(this);
        findViewById(R.id.lyt_friends).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }
    
    private void showDialog() {
        if (!isShowing()) show();
    }

    private void closeDialog() {
        if (isShowing()) cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.lyt_wx:
            	// Both share rows pass the same "weixin" name and differ only in the second
            	// argument: 0 for lyt_wx and 1 for lyt_friends.
            	WXUtil.getInstance(context).wxShare("weixin", 0);
                closeDialog();
                break;

            case R.id.lyt_friends:
            	WXUtil.getInstance(context).wxShare("weixin", 1);
                closeDialog();
                break;

            case R.id.cancel:
                closeDialog();
                break;
        }
    }
}
