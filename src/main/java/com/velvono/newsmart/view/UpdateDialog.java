/*
 * Modal progress dialog for a plug update, showing a 0 to 100 bar that its owner moves with
 * setProg and closes with closeDialog. It is shown from the constructor. Because show() runs
 * onCreate at that point, the bar exists before the constructor returns and setProg can be called
 * right away.
 */
package com.velvono.newsmart.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class UpdateDialog extends Dialog
{
    private NumberProgressBar proBar = null;

    public UpdateDialog(Context context)
    {
        super(context, R.style.DialogStyle);
        if (context instanceof Activity)
        {
            Logcat.v("UpdateDialog activity context");
        }
        else
        {
            // A non-Activity context has no activity window token, so the window is given an
            // overlay type chosen by SDK level, the same way SelectPlugDialog does it.
            int type;
            if (Build.VERSION.SDK_INT >= 26)
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else if ((Build.VERSION.SDK_INT >= 19) && (Build.VERSION.SDK_INT < 23))
                type = WindowManager.LayoutParams.TYPE_TOAST;
            else
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            StringBuilder sb = new StringBuilder();
            sb.append("UpdateDialog application context, need set ")
                    .append(type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ? "TYPE_SYSTEM_ALERT" : "TYPE_TOAST")
                    .append(" type=").append(type).append(" sdk=").append(Build.VERSION.SDK_INT);
            Logcat.e(sb.toString());
            this.getWindow().setType(type);
        }
        // Neither the back key nor an outside touch closes the dialog; only closeDialog does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        showDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        proBar = findViewById(R.id.number_progress_bar);
        proBar.setMax(100);
    }

    public void setProg(int p)
    {
        Logcat.v("setProg==>" + p);
        // Values outside the bar's range are clamped: -5 shows 0 and 130 shows 100.
        if (p < 0) p = 0;
        else if (p > 100) p = 100;
        proBar.setProgress(p);
    }

    private void showDialog() {
        if (!isShowing()) show();
    }

    public void closeDialog() {
        if (isShowing()) cancel();
    }
}
