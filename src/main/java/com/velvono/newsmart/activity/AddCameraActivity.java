/*
 * First step of adding a camera. It shows reset instructions with two highlighted phrases, and its
 * next button opens ConfigCameraActivity for a result. When that screen returns RESULT_OK, this
 * one passes RESULT_OK on to its own caller and closes. Any other result leaves it open, so the
 * user can try again or go back.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class AddCameraActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logcat.v("AddCameraActivity onCreate");
		setContentView(R.layout.activity_add_camera);

		TextView txt = (TextView)findViewById(R.id.titleText);
		txt.setText(String.format(getString(R.string.add_title), getString(R.string.camera)));
		View btn = findViewById(R.id.backBtn);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);

		txt = (TextView)findViewById(R.id.txt_hint);
		// Both phrases are wrapped in colored font tags, inserted into the reset_camera format
		// string and rendered with Html.fromHtml so the color appears in the TextView.
		String arg1 = String.format("<font color=\"#53b0fe\">%s</font>", getString(R.string.reset_camera_arg1));
		String arg2 = String.format("<font color=\"#53b0fe\">%s</font>", getString(R.string.reset_camera_arg2));
		txt.setText(Html.fromHtml(String.format(getString(R.string.reset_camera), arg1, arg2)));

		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logcat.v("AddCameraActivity onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
		if (Activity.RESULT_OK == resultCode) {
			// Forwarding the result lets the screen that opened this one see that the
			// configuration step succeeded.
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backBtn:
				onBackPressed();
				break;
			case R.id.btn_next:
				// Request code 0 is the only one used here, so onActivityResult does not check it.
				startActivityForResult(new Intent(this, ConfigCameraActivity.class), 0);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logcat.v("AddCameraActivity onDestroy");
	}
}
