/*
 * Lists scene templates through SceneSelectAdapter; tapping one opens a SelectDialog with mode 1
 * and the tapped position. A RESULT_OK reply to any request started from this activity closes the
 * list.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.SceneSelectAdapter;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.SelectDialog;

public class SelectSceneActivity extends Activity implements View.OnClickListener {
    private Context context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("SelectSceneActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        context = this;

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(R.string.select_scene);

        View iv = findViewById(R.id.backBtn);
        iv.setOnClickListener(this);
        iv.setVisibility(View.VISIBLE);


        ListView listView = (ListView) findViewById(R.id.listView);
        // The adapter builds its rows from the context alone, with no list passed in.
        listView.setAdapter(new SceneSelectAdapter(context));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Logcat.v("SelectSceneActivity onItemClick==>" + pos);
                // The dialog gets the raw position, so the adapter's row order sets which choice
                // each row makes.
                new SelectDialog(context, 1, pos);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logcat.v("SelectSceneActivity onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        // The request code is not checked; any successful result ends this screen.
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
