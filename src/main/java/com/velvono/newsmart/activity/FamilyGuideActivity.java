/*
 * Entry screen for adding a family with two choices: create opens CreateFamilyActivity, join opens
 * CaptureActivity, and back closes the screen; it holds no state of its own.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class FamilyGuideActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.v("FamilyGuideActivity onCreate");
		setContentView(R.layout.activity_family_guide);
		((TextView)findViewById(R.id.titleText)).setText(R.string.add_family);
		View back = findViewById(R.id.backBtn);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_create).setOnClickListener(this);
		findViewById(R.id.btn_join).setOnClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Logcat.v("FamilyGuideActivity onNewIntent==>"+newIntent);
	}

	@Override
	protected void onDestroy() {
		Logcat.v("FamilyGuideActivity onDestroy");
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.backBtn:
			finish();
			break;
			
		case R.id.btn_create:
			startActivity(new Intent(this, CreateFamilyActivity.class));
			break;
			
		case R.id.btn_join:
			startActivity(new Intent(this, CaptureActivity.class));
			break;
			
		default:
			break;
		}
	}

}
