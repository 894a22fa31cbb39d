/*
 * Pairs the in-window browser view with its presenter. BrowserHost exposes the window, WebView and
 * error page that the presenter drives, and BrowserCallback adds a destroy hook that the view
 * calls when it closes.
 */
package com.tencent.ysdk.framework.web.browser;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;
import com.tencent.ysdk.framework.mvp.BasePresenter;
import com.tencent.ysdk.framework.mvp.BaseView;

public interface BrowserContract {

    /**
     * browser view
     */
    interface BrowserHost extends BaseView {

        void show();

        void setErrorVisible(boolean visible);

        Context getContext();

        WebView getWebView();

        void showError(WebView webView, String url);
    }

    /**
     * browser presenter
     */
    interface BrowserCallback extends BasePresenter {

        void onDestroy();

    }


}
