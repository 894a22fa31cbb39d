package com.tencent.ysdk.framework.web.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

/**
 * The page shown in place of a page that failed to load: its text (from the layout) and the failed
 * URL; a tap loads that URL again.
 */
public class ErrorPageView extends TextView implements View.OnClickListener {

    private final CharSequence message;
    private WebView webView;
    private String failingUrl;

    public ErrorPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        message = getText();
        setOnClickListener(this);
    }

    public void bindWebView(WebView webView, String failingUrl) {
        this.webView = webView;
        this.failingUrl = failingUrl;
        setText(message + "\n" + failingUrl);
    }

    @Override
    public void onClick(View v) {
        if (webView == null || failingUrl == null) {
            return;
        }
        setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(failingUrl);
    }
}
