package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvono.newsmart.utils.CnetMqtt;
import com.velvono.newsmart.utils.Logcat;

/**
 * Target of a scene's home-screen shortcut (SceneMenuDialog): sends the scene_control it carries
 * to the gateway topic and finishes without showing anything.
 */
public class NoDispalyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String topic = intent.getStringExtra("topic");
		String control = intent.getStringExtra("control");
		Logcat.v("NoDispalyActivity scene id=" + intent.getStringExtra("id") + " topic=" + topic);
		CnetMqtt.getInstance(this).sendMSG(topic, control);
		finish();
	}
}
