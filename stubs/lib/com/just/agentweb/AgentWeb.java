// Stand-in for AgentWeb ≤4.0.2 (com.just.agentweb) over android.webkit.WebView; builder steps, JS holder, life cycle and creator are this one object.
package com.just.agentweb;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class AgentWeb {
    public enum SecurityType { STRICT_CHECK }

    private final WebView webView;
    private final FrameLayout frame;
    private ProgressBar indicator;

    private AgentWeb(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        frame = new FrameLayout(activity);
        frame.addView(webView, -1, -1);
    }

    public static AgentWeb with(Activity activity) { return new AgentWeb(activity); }
    public static AgentWeb with(Fragment fragment) { return new AgentWeb(fragment.getActivity()); }

    public AgentWeb setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
        parent.addView(frame, params);
        return this;
    }

    /** A thin progress bar over the page's top while it loads. */
    public AgentWeb useDefaultIndicator() {
        indicator = new ProgressBar(webView.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        frame.addView(indicator, -1, (int) (3 * webView.getResources().getDisplayMetrics().density));
        return this;
    }

    public AgentWeb setWebChromeClient(final WebChromeClient client) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (indicator != null) {
                    indicator.setProgress(progress);
                    indicator.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                }
                client.onProgressChanged(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                client.onReceivedTitle(view, title);
            }
        });
        return this;
    }

    public AgentWeb setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
        return this;
    }

    /**
     * This stub ignores the type and returns itself, unlike AgentWeb, where STRICT_CHECK makes it
     * check each object given to addJavaObject before adding it.
     */
    public AgentWeb setSecurityType(SecurityType type) { return this; }
    public AgentWeb createAgentWeb() { return this; }
    public AgentWeb ready() { return this; }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    public AgentWeb getJsInterfaceHolder() { return this; }

    public AgentWeb addJavaObject(String name, Object object) {
        webView.addJavascriptInterface(object, name);
        return this;
    }

    public AgentWeb getWebLifeCycle() { return this; }
    public void onResume() { webView.onResume(); }
    public void onPause() { webView.onPause(); }

    public void onDestroy() {
        ((ViewGroup) frame.getParent()).removeView(frame);
        webView.destroy();
    }

    public AgentWeb getWebCreator() { return this; }
    public WebView getWebView() { return webView; }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    public boolean back() {
        if (!webView.canGoBack())
            return false;
        webView.goBack();
        return true;
    }
}
