/*
 * Shows a grid of device kinds to add. A tap checks admin rights first, then maps the grid
 * position to a kind: one kind opens AddCameraActivity for result, and the rest open a
 * SelectDialog. Any RESULT_OK reply closes this picker.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.DeviceSelectAdapter;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.SelectDialog;

public class SelectDeviceActivity extends Activity implements View.OnClickListener {

    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("SelectDeviceActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        context = this;

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(R.string.add_device);

        View iv = findViewById(R.id.backBtn);
        iv.setOnClickListener(this);
        iv.setVisibility(View.VISIBLE);

        GridView gridView = (GridView) findViewById(R.id.grid_device);
        gridView.setAdapter(new DeviceSelectAdapter(context));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Logcat.v("SelectDeviceActivity onItemClick==>" + pos);
                if (!GateContainer.getInstance(context).getIsAdmin()) {//空间使用者无权添加设备
                    HintDialog.showHint(context, R.string.not_admin, null);
                    return;
                }
                // Example: position 9 gives kind 11 and opens the camera flow. Positions 0 to 8
                // and position 10 open a SelectDialog with that position. Positions above 10 do
                // nothing.
                int kind = pos + 2;
                if (kind == 11) {
                    Intent t = new Intent(context, AddCameraActivity.class);
                    startActivityForResult(t, 0);
                } else if (pos <= 10) {
                    new SelectDialog(context, 2, pos);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logcat.v("SelectDeviceActivity onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        // Any successful result, whatever its request code, closes the picker and returns to the
        // screen below.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
        }

    }
}
