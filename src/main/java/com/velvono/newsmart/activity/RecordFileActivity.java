/*
 * Lists the recorded files a camera holds for one chosen day and lets the user step between days
 * or pick a date. The camera arrives as an intent extra. setDate checks and stores the day, shows
 * it and calls getRecordFile, which opens a loading dialog and queries the device on a worker
 * thread, logging in first if no handle is cached. The worker posts the result code and the file
 * list to hdr, which closes the dialog and lets refreshUI show the list, an empty view or an error
 * naming the code. A non-null dialog marks a query in flight, and further requests are ignored
 * until it returns.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.macrovideo.sdk.custom.DeviceInfo;
import com.macrovideo.sdk.custom.RecordFileInfo;
import com.macrovideo.sdk.media.IRecFileCallback;
import com.macrovideo.sdk.media.LoginHandle;
import com.macrovideo.sdk.media.LoginHelperEX;
import com.macrovideo.sdk.media.RecordFileHelper;
import com.velvono.newsmart.R;
import com.velvono.newsmart.adapter.RecordAdapter;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.DateDialog;
import com.velvono.newsmart.view.HintDialog;
import com.velvono.newsmart.view.LoadDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecordFileActivity extends Activity implements View.OnClickListener
{
	private TextView dateTxt = null;
	private View emptyLyt = null, errorLyt = null;
	private TextView errorTxt = null;
	/**
	 * The shown date, with the month stored as 1-12. All start at 0, so the first setDate call
	 * always differs from it and starts a query.
	 */
	private int year = 0, month = 0, day = 0;

	private Context context = null;
	private RecordAdapter adapter = null;
	/**
	 * Login handle for the device, kept across queries and days. getRecordFile clears it when the
	 * login result is not 256, so the next query logs in again. It is handed to the adapter
	 * together with the files.
	 */
	private LoginHandle deviceParam = null;
	private DeviceInfo camera = null;
	private LoadDialog dialog = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_file);
		this.context = this;

		this.camera = getIntent().getParcelableExtra("camera");
		if (null == this.camera)
		{
			finish();
			return;
		}

		((TextView) findViewById(R.id.titleText)).setText(R.string.record_play);
		View backBtn = findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);

		initView();
	}

	private void initView()
	{
		this.dateTxt = (TextView) findViewById(R.id.txt_date);
		this.dateTxt.setOnClickListener(this);

		findViewById(R.id.txt_prev).setOnClickListener(this);
		findViewById(R.id.txt_next).setOnClickListener(this);
		findViewById(R.id.btn_retry).setOnClickListener(this);

		this.emptyLyt = findViewById(R.id.lyt_empty);
		this.errorLyt = findViewById(R.id.lyt_error);
		this.errorTxt = (TextView) findViewById(R.id.txt_error);

		ListView listView = (ListView) findViewById(R.id.listView);
		this.adapter = new RecordAdapter(this.context);
		listView.setAdapter(this.adapter);

		Calendar calendar = Calendar.getInstance();
		Logcat.i("calendar==>" + calendar);
		// Calendar months run 0-11, so 1 is added to store them as 1-12.
		setDate(calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
	}

	/**
	 * Created with the looper of the thread that builds the activity, so the worker thread's
	 * message is handled on the UI thread, where the views may be changed.
	 */
	private final Handler hdr = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (null != dialog)
			{
				dialog.closeDialog();
				// Clearing dialog lets getRecordFile start the next query.
				dialog = null;
			}
			refreshUI(msg.arg1, (List<RecordFileInfo>) msg.obj);
		}
	};

	private void refreshUI(int result, List<RecordFileInfo> files)
	{
		Logcat.i("refreshUI result=" + result + " record files.size()=" + files.size());
		// 256 is treated as success. The adapter was already cleared in getRecordFile, so an empty
		// list only needs the empty view shown.
		if (256 == result)
		{
			if (files.size() == 0)
			{
				this.emptyLyt.setVisibility(View.VISIBLE);
			}
			else
			{
				this.adapter.setList(this.deviceParam, files);
			}
		}
		else
		{
			String errorStr = getString(R.string.record_get_file_fail);
			// The failure text is formatted with the result code. The code stays 0 when the login
			// call returned no handle.
			this.errorTxt.setText(String.format(errorStr, result));
			this.errorLyt.setVisibility(View.VISIBLE);
		}
	}

	private void switchDay(int off)
	{
		Logcat.v("switchDay==>" + off + " current date: year=" + this.year + " month=" + this.month + " day=" + this.day);
		Calendar calendar = Calendar.getInstance();
		// A lenient Calendar rolls over out-of-range days. For example, 2024-03-01 with off -1
		// sets (2024, 2, 0), which becomes 29 Feb 2024.
		calendar.set(this.year, this.month - 1, this.day + off);
		setDate(calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
	}

	public void setDate(int year, int month, int day)
	{
		Logcat.i("setDate year=" + year + " month=" + month + " day=" + day);
		// The range check lets day 31 through for any month. Choosing the same date again does not
		// query; the retry button calls getRecordFile directly for that.
		if (year >= 1970 && year <= 2099 && month >= 1 && month <= 12 && day >= 1 && day <= 31)
		{
			if (this.year == year && this.month == month && this.day == day)
			{
				Logcat.w("same date!");
			}
			else
			{
				this.year = year;
				this.month = month;
				this.day = day;
				this.dateTxt.setText(String.format("%02d-%02d-%02d", year, month, day));
				getRecordFile();
			}
		}
		else
		{
			Logcat.e("error date!");
		}
	}

	/**
	 * Exposes the shown date, with the month 1-based.
	 */
	public int getYear()
	{
		return year;
	}

	public int getMonth()
	{
		return month;
	}

	public int getDay()
	{
		return day;
	}

	@Override
	public void onBackPressed()
	{
		HintDialog.showAsk(this, R.string.is_exit, null, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}, null);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.backBtn:
			onBackPressed();
			break;
		case R.id.txt_prev:
			switchDay(-1);
			break;
		case R.id.txt_next:
			switchDay(1);
			break;
		case R.id.txt_date:
			new DateDialog(this);
			break;
		case R.id.btn_retry:
			getRecordFile();
			break;
		}
	}

	private void getRecordFile()
	{
		Logcat.d("getRecordFile year=" + this.year + " month=" + this.month + " day=" + this.day);
		// A dialog that is still open means a query is running, so this call does nothing.
		if (null == this.dialog)
		{
			this.dialog = new LoadDialog(this.context, R.string.record_getting_file);
			this.emptyLyt.setVisibility(View.GONE);
			this.errorLyt.setVisibility(View.GONE);
			this.adapter.clear();

			// get record files in background
			new Thread()
			{
				@Override
				public void run()
				{
					// Stays 0 if the login call returns null.
					int result = 0;
					if (null == deviceParam)
					{
						deviceParam = LoginHelperEX.getDeviceParamRecordFileEX(camera, 0);
						if (null != deviceParam)
						{
							result = deviceParam.getnResult();
							if (result != 256)
							{
								deviceParam = null;
							}
						}
						Logcat.w("getDeviceParamRecordFileEX deviceParam=" + deviceParam + " result=" + result);
					}

					final List<RecordFileInfo> files = new ArrayList<>();
					if (null != deviceParam)
					{
						result = RecordFileHelper.getRecordFiles(deviceParam, new IRecFileCallback()
						{

							@Override
							public void onReceiveFile(int result, int fileIndex, ArrayList<RecordFileInfo> arrayList)
							{
								Logcat.i("onReceiveFile==i=" + result + " i1=" + fileIndex + " arrayList.size=" + arrayList.size());
								files.addAll(arrayList);
							}
						}, 0, 0, (short) year, (short) (month - 1), (short) day, (short) 0, (short) 0, (short) 0,
								(short) 23, (short) 59, (short) 59, camera.getnDevID());
						Logcat.w("getRecordFiles result=" + result + " record file size=" + files.size());
					}

					// result now holds the file query's code. A login code other than 256 reaches
					// here unchanged, because the query is skipped.
					Message msg = hdr.obtainMessage(0);
					msg.arg1 = result;
					msg.obj = files;
					hdr.sendMessage(msg);
				}
			}.start();
		}
	}
}
