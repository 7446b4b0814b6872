/*
 * Lists the devices passed in through the intent and returns the user's pick as a LinkItem result.
 * A spinner holding "all rooms" plus every room from GateContainer filters the shown list by room.
 * Row buttons call onClickPos through AdapterListener. It maps the device type and the pressed
 * button to an endpoint and a status, puts the link and the caller's index into the result intent,
 * and finishes; the other listener callbacks do nothing.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.LinkSelAdapter;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.LinkItem;
import com.velvono.newsmart.data.RoomItem;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;

import java.util.ArrayList;
import java.util.List;

public class LinkSelActivity extends Activity implements View.OnClickListener
        , AdapterListener{
    private LinkSelAdapter adapter = null;
    /**
     * The full device list from the "list" extra; every spinner filter starts from this list, not
     * from what the adapter currently shows.
     */
    private List<DevItem> devs = null;
    /**
     * The caller's index, -1 when absent; a value of 0 or more changes the title to the select
     * text and is returned unchanged with the result.
     */
    private int index = -1;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        TextView title =(TextView)findViewById(R.id.titleText);
        title.setText(R.string.add_link);
        View v = findViewById(R.id.backBtn);
        v.setOnClickListener(this);
        v.setVisibility(View.VISIBLE);
        findViewById(R.id.lyt_spinner).setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        if(intent != null){
            devs = (List<DevItem>) intent.getSerializableExtra("list");
            index = intent.getIntExtra("index", -1);
        }
        if(index >= 0) {
            title.setText(R.string.sel_link);
            HintDialog.showToast(this, R.string.sel_link_hint,null);
        }
        if(devs == null)
            devs = new ArrayList<>();
        Logcat.e("LinkSelActivity devs size=="+devs.size() + " index="+index);
        adapter = new LinkSelAdapter(this, devs, findViewById(R.id.txt_hint));
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);
        adapter.setListener(this);
        final GateContainer gateC = GateContainer.getInstance(this);
        final List<String> names = new ArrayList<>();
        // Position 0 is the "all rooms" entry, so a spinner position p above 0 holds the name of
        // rooms.get(p-1).
        names.add(getString(R.string.all_room));
        List<RoomItem> rooms = gateC.getRooms();
        for (int i = 0; i < rooms.size(); i++) {
            names.add(rooms.get(i).getName());
        }
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout
                .spinner_title, names);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(spinnerAdapter);
        // 用户选择不同的值发生转变的时候的监听事件
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                Logcat.v("Spinner onItemSelected==>" + position);
                String name = "";
                // Only positions above 0 pass a room name to getRoom; position 0 means the whole
                // list is wanted.
                if (position > 0){
                    name = names.get(position);
                }
                // The default is the unfiltered list, so when getRoom returns null every device is
                // shown.
                List<DevItem> temp = devs;
                RoomItem room = gateC.getRoom(name);
                if(room != null){
                    temp = room.filter(devs);
                }
                adapter.setList(temp);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the adapter so that no listener remains after destruction.
        adapter.setListener(null);
    }
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.backBtn: finish(); break;
        }
    }
    @Override
    public void onRename(Object data, String text) {}

    @Override
    public void onRemove(Object data) {}

    @Override
    public void onClickPos(int id, int pos) {
        // pos indexes the adapter's current list, which may be filtered, so the device is taken
        // from the adapter and not from devs.
        DevItem dev  = adapter.getItem(pos);
        if(dev == null)
            return;
        // Ids not matched below keep endpoint 1 and status 1.
        int endpoint = 1;int status = 1;

        switch(dev.getType()){
        // Type 3: the button picks endpoint 1, 2 or 3, always with status 1.
        case 3: {//场景
            switch(id){
            case R.id.btn1: endpoint = 1;break;
            case R.id.btn2: endpoint = 2; break;
            case R.id.btn3: endpoint = 3; break;
            }
            status = 1;
            break;
        }
        // Type 4: btn1, btn2 and btn3 give status 1, 2 and 0, always at endpoint 1.
        case 4: {//窗帘
            switch(id){
            case R.id.btn1: status = 1;break;
            case R.id.btn2: status = 2;break;
            case R.id.btn3: status = 0;break;
            }
            endpoint = 1;
            break;
        }
        // Any other type acts as on/off: btn1 gives status 1, every other id gives status 0, and
        // the endpoint is always 1.
        default:{//开/关
            endpoint = 1;
            status = id==R.id.btn1?1:0;
        }

        }
        // For example, a type 4 device with btn2 gives endpoint 1 and status 2, and a type 3
        // device with btn3 gives endpoint 3 and status 1.
        LinkItem link = new LinkItem(dev.getDeviceId(), endpoint, status);
        Intent intent = new Intent();
        intent.putExtra("link",link);
        // The caller's index is sent back unchanged, -1 when none was given.
        intent.putExtra("index", index);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDragStart(View v, int pos) {

    }
}
