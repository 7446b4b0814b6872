/*
 * Shows a web store page inside an AgentWeb view. The start address comes from the system property
 * "smart.shop", or a built-in fallback, with a timestamp query added. Page callbacks copy the page
 * title into the shared title bar and, after each page load, show or hide the back button from the
 * WebView history. The back button and handleKey pass navigation to AgentWeb, and the fragment's
 * resume, pause and view-destroy steps are forwarded to AgentWeb's lifecycle object.
 */
package com.velvono.newsmart.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.just.agentweb.AgentWeb;
import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class ShopFragment extends BaseFragment {
    /**
     * Created in onCreateView; every other method that touches it needs onCreateView to have run
     * first.
     */
    private AgentWeb mAgentWeb = null;

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logcat.v("webview onPageStarted==>" + url);
        }

        // Runs after each navigation completes, so the back button follows the history the page
        // just produced.
        @Override
        public void onPageFinished(WebView view, String url) {
            Logcat.v("webview onPageFinished==>" + url);
            refreshBack();
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Logcat.v("webview onProgressChanged==>" + newProgress);
        }

        // The page's own title replaces the fixed shop title set in onCreate.
        @Override
        public void onReceivedTitle(WebView view, String title) {
            Logcat.v("webview title==>" +title);
            if (titleText != null)
                titleText.setText(title);

        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (titleText != null)
            titleText.setText(R.string.shop_title);

        if (back != null){
            // The listener is attached in onCreate, but taps can only come once the view and
            // mAgentWeb exist; the result of back() is only logged.
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logcat.d("back onClick==>" + mAgentWeb.back());
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        // The (-1, -1) layout params are MATCH_PARENT in both directions. The smart_time query
        // carries the current milliseconds, so each view creation requests a distinct URL.
        mAgentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent((ViewGroup)view.findViewById(R.id.lyt_web), new RelativeLayout.LayoutParams(-1, -1))//传入AgentWeb 的父控件
                .useDefaultIndicator()// 使用默认进度条
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK) //严格模式
                .createAgentWeb()
                .ready()
                .go(System.getProperty("smart.shop", "https://shop.example/store")+"?smart_time=" + System.currentTimeMillis());
        return view;
    }

    private void refreshBack(){
        // Visibility follows WebView.canGoBack, e.g. GONE on the first page and VISIBLE after
        // following one link.
        boolean canGoBack = mAgentWeb.getWebCreator().getWebView().canGoBack();
        Logcat.e("refreshBack canGoBack==>" + canGoBack);
        if (back != null){
            back.setVisibility(canGoBack ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        // The web view is resumed before, and paused before, the fragment's own super calls.
        mAgentWeb.getWebLifeCycle().onResume();//恢复
        super.onResume();
    }

    @Override
    public void onPause() {
        mAgentWeb.getWebLifeCycle().onPause(); //暂停
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Tears down the web view before the fragment view is destroyed.
        mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroyView();
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        Logcat.v("webview handleKey==>" + keyCode);
        // Returns AgentWeb's handleKeyEvent result, which tells the caller whether the key was
        // consumed.
        return mAgentWeb.handleKeyEvent(keyCode, event);
    }


}
