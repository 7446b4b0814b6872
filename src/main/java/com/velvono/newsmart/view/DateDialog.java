/*
 * Lets the user pick a date on three wheels, for year, month and day, in a dialog anchored near
 * the bottom, and hands a valid choice back to the RecordFileActivity that opened it. The wheels
 * are filled with two-digit strings from fixed ranges and start at the activity's current date. On
 * confirm the chosen values are parsed back and checked against what Calendar makes of them. Only
 * a date that comes back unchanged is passed to setDate; otherwise a toast is shown and the dialog
 * stays open.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.RecordFileActivity;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.wheelview.adapter.ArrayWheelAdapter;
import com.velvono.newsmart.utils.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

public class DateDialog extends Dialog implements View.OnClickListener{

    /**
     * A value's position on its wheel is the value minus the range minimum, so the year 2024 sits
     * at index 54.
     */
    public static final int MinYear = 1970;
    public static final int MaxYear = 2099;
    public static final int MinMonth = 1;
    public static final int MaxMonth = 12;
    public static final int MinDay = 1;
    /**
     * Days always run to 31 whatever the month; impossible dates are caught on confirm.
     */
    public static final int MaxDay = 31;

    /**
     * ids and wheel are parallel arrays: index 0 is year, 1 is month and 2 is day, and the confirm
     * code relies on that order.
     */
    private final int[] ids = {R.id.year, R.id.month, R.id.day};
    private WheelView[] wheel = new WheelView[ids.length];
    private RecordFileActivity context;

    public DateDialog(RecordFileActivity context) {
        super(context, R.style.BottomStyle);
        this.context = context;
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // With bottom gravity, this offset lifts the dialog 20 pixels above the bottom edge.
        lp.y = 20;
        window.setAttributes(lp);
        showDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_date);
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextColor = context.getResources().getColor(R.color.green_light);
        style.textColor = Color.GRAY;
        style.selectedTextSize = 18;
        for (int i=0;i<wheel.length;i++) {
            wheel[i] = findViewById(ids[i]);
            wheel[i].setWheelAdapter(new ArrayWheelAdapter<>(context));
            wheel[i].setSkin(WheelView.Skin.Holo);
            wheel[i].setWheelData(createNum(ids[i]));
            wheel[i].setStyle(style);
        }
        // These selections assume the activity's date lies inside the wheel ranges, since each
        // position is an offset from its minimum.
        wheel[0].setSelection(context.getYear() - MinYear);
        wheel[1].setSelection(context.getMonth() - MinMonth);
        wheel[2].setSelection(context.getDay() - MinDay);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * Builds zero-padded labels from min to max inclusive, so 1 to 12 gives 01 through 12; an id
     * outside the switch leaves both bounds at 0 and yields only 00.
     */
    private ArrayList<String> createNum(int id) {
        int min = 0;
        int max = 0;
        switch(id) {
            case R.id.year:
                min = MinYear;
                max = MaxYear;
                break;
            case R.id.month:
                min = MinMonth;
                max = MaxMonth;
                break;
            case R.id.day:
                min = MinDay;
                max = MaxDay;
                break;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i=min;i<=max;i++) {
            list.add(String.format("%02d", i));
        }
        return list;
    }

    private void showDialog() {
        if (!isShowing()) show();
    }

    private void closeDialog() {
        if (isShowing()) cancel();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel://取消
                closeDialog();
                break;
            case R.id.btn_confirm: {//确定
                int[] time = new int[wheel.length];
                for (int i=0;i<wheel.length;i++) {
                    // Labels are parsed back to ints, so 07 becomes 7.
                    time[i] = Integer.parseInt((String)wheel[i].getItemAtPosition(wheel[i].getCurrentPosition()));
                }
                Logcat.v("select date=" + time[0] + "-" + time[1] + "-" + time[2]);
                // Calendar is lenient by default, so an impossible day rolls forward: 2023-02-31
                // becomes 2023-03-03, the fields differ and the choice is rejected. Months are
                // zero-based in Calendar, hence the minus one here and the plus one below.
                Calendar cal = Calendar.getInstance();
                cal.set(time[0], time[1] - 1, time[2]);
                int[] curTime = new int[time.length];
                curTime[0] = cal.get(Calendar.YEAR);
                curTime[1] = cal.get(Calendar.MONTH) + 1;
                curTime[2] = cal.get(Calendar.DAY_OF_MONTH);
                Logcat.d("real time=" + curTime[0] + " " + curTime[1] + " " + curTime[2]);
                boolean check = true;
                for (int i=0;i<time.length;i++) {
                    if (time[i] != curTime[i]) {
                        check = false;
                        break;
                    }
                }
                if (!check) {
                    HintDialog.showToast(context, R.string.date_error, null);
                    return;
                }
                // The month passed on is one-based, as shown on the wheel.
                context.setDate(time[0], time[1], time[2]);
                closeDialog();
            }
                break;
        }
    }
}
