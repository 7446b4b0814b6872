/*
 * Lets the user pick an hour, minute and second on three wheels and returns them to the caller as
 * a DelayAction through setResult. An "index" extra of 0 or more switches the title to selection
 * mode and is sent back with the result; without it, -1 is sent back. A choice of all zeros is
 * refused with a toast and the screen stays open.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.DelayAction;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.wheelview.adapter.ArrayWheelAdapter;
import com.velvono.newsmart.utils.wheelview.widget.WheelView;
import com.velvono.newsmart.view.HintDialog;

import java.util.ArrayList;

public class DelayActivity extends Activity implements View.OnClickListener {
    private WheelView[] wheel;
    /**
     * Stays -1 when the intent carries no index.
     */
    private int index = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(R.string.add_delay);
        View backView = findViewById(R.id.backBtn);
        backView.setOnClickListener(this);
        backView.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent != null) {
            index = intent.getIntExtra("index", -1);
        }
        if (index >= 0) {
            titleText.setText(R.string.sel_delay);
            HintDialog.showToast(DelayActivity.this, R.string.sel_delay_hint, null);
        }
        Logcat.e("DelayActivity index=" + index);

        initView();
    }

    private void initView() {
        int[] ids = { R.id.hourWheel, R.id.minuteWheel, R.id.secondWheel };
        wheel = new WheelView[ids.length];
        // One style object is shared by all three wheels, so a change to it affects each of them.
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextColor = getResources().getColor(R.color.green_light);
        style.textColor = Color.GRAY;
        style.selectedTextSize = 20;
        for (int i = 0; i < wheel.length; i++) {
            wheel[i] = (WheelView) findViewById(ids[i]);
            wheel[i].setWheelAdapter(new ArrayWheelAdapter<>(this));
            wheel[i].setSkin(WheelView.Skin.Holo);
            // Each list holds the number i at position i, which lets onClick read the selected
            // position directly as the value.
            wheel[i].setWheelData(createNum(ids[i]));
            wheel[i].setStyle(style);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    private ArrayList<String> createNum(int id) {
        int len = 0;
        // An id other than the three wheels leaves len at 0 and yields an empty list.
        switch (id) {
            case R.id.hourWheel:
                len = 24;
                break;
            case R.id.minuteWheel:
            case R.id.secondWheel:
                len = 60;
                break;
        }
        ArrayList<String> data = new ArrayList<String>();
        for (int i = 0; i < len; i++) {
            // Two-digit labels: 5 becomes "05".
            data.add(String.format("%02d", i));
        }
        return data;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_confirm:
                // Position equals the value: choosing 01:30:00 gives h=1, m=30, s=0.
                int h = wheel[0].getCurrentPosition();
                int m = wheel[1].getCurrentPosition();
                int s = wheel[2].getCurrentPosition();
                // Positions are never negative, so a zero sum means every wheel is at 00.
                if (h + m + s == 0) {
                    HintDialog.showToast(DelayActivity.this, R.string.time_delay_error, null);
                    return;
                }
                DelayAction delay = new DelayAction(h, m, s);
                Intent intent = new Intent();
                intent.putExtra("action", delay);
                // The caller gets back the index it passed, or -1 if it passed none.
                intent.putExtra("index", index);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }
}
