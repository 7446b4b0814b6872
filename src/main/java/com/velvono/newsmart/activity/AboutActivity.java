/*
 * Shows the app version and a small menu, and the back button finishes the screen. Tapping the
 * update entry starts SmartService with type 1, which runs a user-triggered update check behind a
 * loading dialog. menu_server gets the click listener but falls to the default branch.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.SmartService;
import com.velvono.newsmart.utils.ResUtil;

public class AboutActivity extends Activity implements View.OnClickListener {
	private Context context;
	private final int[] ids = new int[] {R.id.menu_update, R.id.menu_server};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		context = this;

		((TextView)findViewById(R.id.titleText)).setText(R.string.menu_about);
		View btn = findViewById(R.id.backBtn);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);

		initView();
	}
	private void initView() {
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setOnClickListener(this);
		}
		((TextView)findViewById(R.id.txt_ver)).setText(String.format(getString(R.string.version), ResUtil.getVer()));
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.backBtn:
				finish();
				break;
			case R.id.menu_update:
				// Repeated taps start no second check while one is pending, because SmartService
				// skips type 1 while its dialog field is set.
				context.startService(new Intent(context, SmartService.class).putExtra("type", 1));
				break;
			default:
				break;
		}
	}
}
