/*
 * Lets the user pick an app language from a list and apply it. The adapter starts on the language
 * stored in MConfig and tracks the tapped row. Save writes that choice back to MConfig and asks
 * the application object to switch language. When the switch reports true, MainActivity restarts
 * in a fresh task; otherwise the screen just closes.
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
import com.velvono.newsmart.SmartLauncher;
import com.velvono.newsmart.adapter.LanguageAdapter;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.MConfig;

public class LanguageActivity extends Activity implements View.OnClickListener{
    private Context context = null;
    private LanguageAdapter adapter = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logcat.v("LanguageActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        context = this;
        ((TextView)findViewById(R.id.titleText)).setText(R.string.set_lng);
        View v = findViewById(R.id.backBtn);
        v.setOnClickListener(this);
        v.setVisibility(View.VISIBLE);
        v = findViewById(R.id.saveBtn);
        v.setOnClickListener(this);
        v.setVisibility(View.VISIBLE);
        ListView listView = (ListView) findViewById(R.id.listView);
        // The adapter holds the pending selection, starting from the saved language so the current
        // one is marked when the screen opens.
        adapter = new LanguageAdapter(context, MConfig.getLng(context));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // This only moves the selection inside the adapter; nothing is stored until save
                // is pressed.
                adapter.setLng(i);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.backBtn: {
                finish();
                break;
            }
            case R.id.saveBtn:{
                int lng = adapter.getLng();
                // The choice is stored before setLanguage runs, so it is kept even when
                // setLanguage returns false.
                MConfig.setLng(context, lng);
                // When setLanguage returns true, NEW_TASK with CLEAR_TASK drops the existing
                // activities and starts MainActivity as the only one in a new task.
                if(((SmartLauncher)getApplicationContext()).setLanguage(lng)){
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else{
                    // On false the screen only closes and MainActivity is not restarted.
                    finish();
                }
                break;
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logcat.v("LanguageActivity onDestroy");
    }
}
