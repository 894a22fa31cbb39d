/*
 * Stand-in for the web view SDK's WebView (outside code, not in this project): a frame holding an
 * android.webkit.WebView, to which it hands on each call; the SDK clients and listener get
 * android.webkit's events with this view in place of the inner one.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {

    final android.webkit.WebView view;
    private WebSettings settings;

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = new android.webkit.WebView(context);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
    }

    public WebSettings getSettings() {
        if (settings == null) {
            settings = new WebSettings(view.getSettings());
        }
        return settings;
    }

    public void loadUrl(String url) {
        view.loadUrl(url);
    }

    public String getUrl() {
        return view.getUrl();
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        view.evaluateJavascript(script, callback == null ? null : callback::onReceiveValue);
    }

    public boolean canGoBack() {
        return view.canGoBack();
    }

    public void goBack() {
        view.goBack();
    }

    public void clearHistory() {
        view.clearHistory();
    }

    public void stopLoading() {
        view.stopLoading();
    }

    public void onResume() {
        view.onResume();
    }

    public void onPause() {
        view.onPause();
    }

    public void destroy() {
        view.destroy();
    }

    public void removeJavascriptInterface(String name) {
        view.removeJavascriptInterface(name);
    }

    public void setDownloadListener(DownloadListener listener) {
        view.setDownloadListener(listener::onDownloadStart);
    }

    public void setWebViewClient(final WebViewClient client) {
        view.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(android.webkit.WebView v, String url, boolean isReload) {
                client.doUpdateVisitedHistory(WebView.this, url, isReload);
            }

            @Override
            public void onPageStarted(android.webkit.WebView v, String url, Bitmap favicon) {
                client.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView v, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView v, int errorCode, String description,
                                        String failingUrl) {
                client.onReceivedError(WebView.this, errorCode, description, failingUrl);
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient client) {
        view.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onShowFileChooser(android.webkit.WebView v,
                                             android.webkit.ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // The client gets an empty FileChooserParams, so it never sees the accept types,
                // capture flag or mode that android.webkit's params carry; only the chosen Uris
                // flow back through the callback.
                return client.onShowFileChooser(WebView.this, callback::onReceiveValue,
                        new WebChromeClient.FileChooserParams());
            }

            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage message) {
                // Only the message text reaches the client in this stub: android.webkit's
                // ConsoleMessage also gives the source id, line number and level, which are
                // dropped here.
                return client.onConsoleMessage(message::message);
            }

            @Override
            public boolean onJsAlert(android.webkit.WebView v, String url, String message,
                                     android.webkit.JsResult result) {
                // The client can only confirm the dialog: the stub JsResult has no cancel(),
                // unlike android.webkit's JsResult, so a page's confirm() can't be answered with
                // false.
                return client.onJsAlert(WebView.this, url, message, result::confirm);
            }

            @Override
            public boolean onJsPrompt(android.webkit.WebView v, String url, String message,
                                      String defaultValue, android.webkit.JsPromptResult result) {
                // confirm() here sends no text back to the page, because the stub JsPromptResult
                // has no confirm(String) as android.webkit's has, so a prompt can't be answered
                // with a typed value.
                return client.onJsPrompt(WebView.this, url, message, defaultValue, result::confirm);
            }
        });
    }
}
