/*
 * Shows the text from the "result" extra under the scan title; the back button is its only
 * clickable view.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvono.newsmart.R;

/** Shows a scanned code's text that no other screen handles. */
public class ResultActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		((TextView) findViewById(R.id.titleText)).setText(R.string.qrcode_scan);
		View back = findViewById(R.id.backBtn);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.txt_result)).setText(getIntent().getStringExtra("result"));
	}

	@Override
	public void onClick(View v) {
		// Only the back button has this listener, so any click closes the screen.
		finish();
	}
}
