package com.tencent.ysdk.framework.web.jsbridge;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

/**
 * The platform's JS bridge for pages in the in-game browser. Its JS APIs are its public methods of
 * the form {@code public void <name>(Uri call, int seqid, String method, String callback)} (see
 * BaseJsBridgeProxy); a call of any other name is answered with RESULT_NO_METHOD.
 */
public class YYBJsBridgeProxy extends BaseJsBridgeProxy {

    public YYBJsBridgeProxy(WebView webView, Context context) {
        super(webView, context);
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }
}
