/*
 * Shows the DevItem passed as the "device" extra as plain text under a title bar with a back
 * button.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.utils.Logcat;

public class DetailActivity extends Activity implements View.OnClickListener {
    private DevItem dev = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.v("DetailActivity onCreate");
        setContentView(R.layout.activity_detail);

        Intent intent = getIntent();
        if (intent != null) {
            dev = (DevItem) intent.getSerializableExtra("device");
        }
        // Without a device there is nothing to show; the return stops onCreate before init, which
        // would dereference the null dev.
        if (dev == null) {
            finish();
            return;
        }

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(R.string.device_detail);
        View view = findViewById(R.id.backBtn);
        view.setOnClickListener(this);
        view.setVisibility(View.VISIBLE);

        init();
    }

    /**
     * The whole detail view is one TextView filled with dev.toString(), so what it shows is set by
     * DevItem.
     */
    private void init() {
        ((TextView) findViewById(R.id.txt_detail)).setText(dev.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            default:
                break;
        }
    }
}
