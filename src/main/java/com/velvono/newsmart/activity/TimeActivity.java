/*
 * Lets the user pick either an all-day option or a start and end time, and returns the choice to
 * the caller as a result. initView builds the two radio buttons and four wheels, and then initData
 * preselects any incoming time. initView must run first, because initData uses sectionRb and
 * wheel. On confirm, onClick reads the wheel positions, refuses identical start and end times, and
 * returns both times as "HHmm" strings, or null strings when the section option is not checked.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.SceneItem;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.wheelview.adapter.ArrayWheelAdapter;
import com.velvono.newsmart.utils.wheelview.widget.WheelView;
import com.velvono.newsmart.view.HintDialog;

import java.util.ArrayList;

public class TimeActivity extends Activity implements View.OnClickListener {

    private RadioButton sectionRb;
    private View timeLyt;
    /**
     * Four wheels in fixed order: start hour, start minute, end hour, end minute; initData and
     * onClick index them by these positions.
     */
    private WheelView[] wheel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);

        ((TextView) findViewById(R.id.titleText)).setText(R.string.time_section_title);
        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        backBtn.setVisibility(View.VISIBLE);
        initView();
        initData();
    }

    private void initView() {
        timeLyt = findViewById(R.id.lyt_time);

        RadioButton allDayRb = (RadioButton) findViewById(R.id.rb_all);
        // Each radio label gets a second, smaller grey line holding its hint, rendered through
        // Html.fromHtml.
        String hint = String.format("<br/><font color=\"#999999\"><small>%s</small></font>",
                getString(R.string.all_day_hint));
        allDayRb.setText(Html.fromHtml(getString(R.string.all_day) + hint));

        sectionRb = (RadioButton) findViewById(R.id.rb_section);
        hint = String.format("<br/><font color=\"#999999\"><small>%s</small></font>",
                getString(R.string.time_section_hint));
        sectionRb.setText(Html.fromHtml(getString(R.string.time_section) + hint));

        // Registered before initData checks this button, so a preselected section also makes the
        // time wheels visible; INVISIBLE rather than GONE keeps their space in the layout.
        sectionRb.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Logcat.v("sectionRb onCheckedChanged==>" + isChecked);
                timeLyt.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });

        int[] ids = {R.id.hour_start, R.id.min_start, R.id.hour_end, R.id.min_end};
        wheel = new WheelView[ids.length];
        // One style object is shared by all four wheels.
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.selectedTextColor = getResources().getColor(R.color.green_light);
        style.textColor = 0xFF888888;
        style.selectedTextSize = 20;
        ArrayWheelAdapter adapter;
        for (int i = 0; i < wheel.length; i++) {
            wheel[i] = (WheelView) findViewById(ids[i]);
            adapter = new ArrayWheelAdapter(this);
            wheel[i].setWheelAdapter(adapter);
            wheel[i].setSkin(WheelView.Skin.Holo);
            // Items are listed from 00 upward, so an item's position equals its numeric value,
            // which initData and onClick both rely on.
            wheel[i].setWheelData(createNum(ids[i]));
            wheel[i].setStyle(style);
        }

        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent == null)
            return;
        // A missing extra reads as -1, and SceneItem.checkTime decides on the four values; only
        // when it accepts them is the section option checked and the wheels moved.
        int startHour = intent.getIntExtra("start_hour", -1);
        int startMin = intent.getIntExtra("start_min", -1);
        int endHour = intent.getIntExtra("end_hour", -1);
        int endMin = intent.getIntExtra("end_min", -1);
        if (SceneItem.checkTime(startHour, startMin, endHour, endMin)) {
            sectionRb.setChecked(true);
            wheel[0].setSelection(startHour);
            wheel[1].setSelection(startMin);
            wheel[2].setSelection(endHour);
            wheel[3].setSelection(endMin);
        }
    }

    private ArrayList<String> createNum(int id) {
        // An id not in the switch leaves num at 0 and yields an empty list.
        int num = 0;
        switch (id) {
            case R.id.hour_start:
            case R.id.hour_end:
                num = 24;
                break;
            case R.id.min_start:
            case R.id.min_end:
                num = 60;
                break;
        }

        ArrayList<String> data = new ArrayList<>();
        // For example num=24 gives "00", "01" up to "23".
        for (int i = 0; i < num; i++) {
            data.add(String.format("%02d", i));
        }

        return data;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
            case R.id.btn_cancel:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                break;
            case R.id.btn_confirm:
                String start = null;
                String end = null;

                if (sectionRb.isChecked()) {
                    int sh = wheel[0].getCurrentPosition();
                    int sm = wheel[1].getCurrentPosition();
                    int eh = wheel[2].getCurrentPosition();
                    int em = wheel[3].getCurrentPosition();
                    // Only identical start and end are refused; a start later than the end, such
                    // as 22:00 to 06:00, passes.
                    if (sh == eh && sm == em) {
                        HintDialog.showToast(this, R.string.time_sec_error, null);
                        return;
                    }
                    // For example sh=7 and sm=5 give "0705".
                    start = String.format("%02d%02d", sh, sm);
                    end = String.format("%02d%02d", eh, em);
                }

                Intent intent = new Intent();
                // When the all-day option is chosen, both extras are put as null.
                intent.putExtra("start", start);
                intent.putExtra("end", end);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
