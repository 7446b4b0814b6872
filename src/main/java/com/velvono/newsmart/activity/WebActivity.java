/*
 * Shows a web page whose http address comes from the launching intent, using AgentWeb inside the
 * screen's layout. A millisecond timestamp is appended as a smart_time query parameter before
 * loading. A JSCallBack is exposed to page scripts under the name smart. Lifecycle events are
 * forwarded to AgentWeb, and back or close actions step back through page history before asking to
 * quit.
 */
package com.velvono.newsmart.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.just.agentweb.AgentWeb;
import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.JSCallBack;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;

public class WebActivity extends Activity implements View.OnClickListener
{
	private AgentWeb mAgentWeb = null;
	private TextView title = null;
	/**
	 * Starts as the intent's address and is replaced by each page address reported in
	 * onPageStarted.
	 */
	private String url = null;
	private JSCallBack js = null;
	private WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Logcat.v("webview onPageStarted==>" + url);
			WebActivity.this.url = url;
		}
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Logcat.v("webview onPageFinished==>" + url);
		}
	};
	private WebChromeClient mWebChromeClient = new WebChromeClient()
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			Logcat.v("webview onProgressChanged==>" + newProgress);
		}
		@Override
		public void onReceivedTitle(WebView view, String t)
		{
			Logcat.v("webview title==>" + t);
			// The header shows the page's own title as soon as it is received.
			title.setText(t);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		Intent intent = getIntent();
		if (intent != null)
		{
			url = intent.getStringExtra("url");
		}
		Logcat.v("WebActivity onCreate==>" + url);
		// Anything not beginning with http, including a missing extra, closes the screen before
		// any view is set up.
		if (url == null || !url.startsWith("http"))
		{
			finish();
			return;
		}
		if (url.contains("?"))
		{
			url = url + "&smart_time=" + System.currentTimeMillis();
		}
		else
		{
			url = url + "?smart_time=" + System.currentTimeMillis();
		}
		
		title = (TextView)findViewById(R.id.titleText);
		View btn = findViewById(R.id.backBtn);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);
		btn = findViewById(R.id.closeBtn);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);
				
		mAgentWeb = AgentWeb.with(this)//传入Activity
                .setAgentWebParent((ViewGroup)findViewById(R.id.lyt_web), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))//传入AgentWeb的父控件
                .useDefaultIndicator()//使用默认进度条
                .setWebChromeClient(mWebChromeClient)//设置WebChromeClient对象
                .setWebViewClient(mWebViewClient)//设置WebViewClient对象
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)//设置WebView安全类型
                .createAgentWeb()//创建AgentWeb
                .ready()
                .go(url); 
		
		js = new JSCallBack(this);
		// Page scripts reach js through the object name smart; onDestroy calls its endSearch.
		mAgentWeb.getJsInterfaceHolder().addJavaObject("smart", js);
	}

	@Override
	protected void onResume()
	{
		Logcat.v("WebActivity onResume");
		// AgentWeb gets resume before the Activity and pause before it, keeping the web view in
		// step.
		mAgentWeb.getWebLifeCycle().onResume();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Logcat.v("WebActivity onPause");
		mAgentWeb.getWebLifeCycle().onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Logcat.v("WebActivity onDestroy");
		// the activity may finish in onCreate before the web view is set up
		if (mAgentWeb != null)
		{
			mAgentWeb.getWebLifeCycle().onDestroy();
		}
		super.onDestroy();
		if (js != null)
		{
			js.endSearch();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// AgentWeb gets the key first, so it can handle it before default Activity handling.
		if (mAgentWeb.handleKeyEvent(keyCode, event))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.backBtn:
				// back() returns false when there is no page history, and only then is quitting
				// offered.
				boolean result = mAgentWeb.back();
				Logcat.d("back onClick==>" + result);
				if (!result)
				{
					quitAsk();
				}
				break;
			case R.id.closeBtn:
				quitAsk();
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		quitAsk();
	}

	/**
	 * Finishes only if the user confirms; otherwise the page stays open.
	 */
	private void quitAsk()
	{
		HintDialog.showAsk(this, R.string.close_ask, null, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}, null);
	}

	/**
	 * Hands the address to any app that handles viewing it; a failure to start one is logged, not
	 * thrown.
	 */
	private void openBrowser(String url)
	{
		Logcat.i("openBrowser url==>"+url);
		Intent it = new Intent();
		it.setAction(Intent.ACTION_VIEW);
		it.setData(Uri.parse(url));
		try
		{
			startActivity(it);
		}
		catch (Exception e)
		{
			Logcat.e("openBrowser error==>"+e.toString());
			e.printStackTrace();
		}
	}
}
