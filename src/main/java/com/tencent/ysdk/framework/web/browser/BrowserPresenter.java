package com.tencent.ysdk.framework.web.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.framework.config.Config;
import com.tencent.ysdk.framework.verification.VerificationHelper;
import com.tencent.ysdk.framework.web.jsbridge.BaseJsBridgeProxy;
import com.tencent.ysdk.framework.web.jsbridge.YYBJsBridgeProxy;
import com.tencent.ysdk.framework.web.util.UrlLauncher;
import com.tencent.ysdk.libware.log.Logger;
import com.tencent.ysdk.libware.util.StringUtil;
import com.tencent.ysdk.module.icon.IconApi;
import com.tencent.ysdk.module.launchgift.LaunchGiftInfo;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.HashMap;
import java.util.Iterator;

public class BrowserPresenter implements BrowserContract.BrowserCallback {

    /**
     * Pending callback from the legacy openFileChooser path, which expects a single Uri. After
     * openFileSelector at most one of this and filePathCallback is non-null.
     */
    protected ValueCallback<Uri> uploadCallback;
    /**
     * Pending callback from onShowFileChooser; it receives an array of Uris, or null when nothing
     * was picked.
     */
    protected ValueCallback<Uri[]> filePathCallback;
    private final BrowserContract.BrowserHost host;
    private BrowserManager.OnCloseListener listener;
    private Context context;
    private YYBJsBridgeProxy jsBridge;
    /**
     * Set by loadUrl and consumed by ViewClient.doUpdateVisitedHistory, so the history is wiped
     * once, right after the new page is recorded, and back cannot return to pages shown before
     * that load.
     */
    private boolean needClearHistory;

    /**
     * The fields are assigned before host.bindPresenter because the host immediately calls init,
     * which reads host and context.
     */
    public BrowserPresenter(@NonNull BrowserContract.BrowserHost host) {
        this.host = host;
        context = host.getContext();
        host.bindPresenter(this);
    }

    /**
     * With a non-null domain the cookie is scoped to the whole site. Example: key "openid", value
     * "abc" and domain ".x" give "openid=abc; path=/; domain=.x", while a null domain gives just
     * "openid=abc".
     */
    private static String buildCookie(String key, String value, String domain) {
        String cookie = key + "=" + value;
        if (domain != null) {
            cookie += "; path=/";
            cookie += "; domain=" + domain;
        }
        return cookie;
    }

    /**
     * Writes cookies only when the url's host ends with the suffix below. An empty url or a
     * hostless url writes nothing, and any other host, including the suffix without its leading
     * dot, only logs. Caller cookies go first and SDK cookies after, so an SDK cookie replaces a
     * caller cookie of the same name.
     */
    private void syncCookies(Context context, String url, HashMap<String, String> cookies) {

        if (StringUtil.isEmpty(url)) {
            return;
        }

        // CookieSyncManager must be created before getInstance().sync() runs at the end.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(host.getWebView(), true);
        Uri uri = Uri.parse(url);

        if (uri.getHost() == null) {
            return;
        }
        if (uri.getHost().toLowerCase().endsWith(".qq.com")) {
            String packageName = context.getPackageName();
            String loginType;
            String appId;
            UserLoginRet loginRecord = UserApi.getInstance().getLoginRecord();

            // A WX login record selects the WX login type and WX app id; every other platform
            // value falls back to MOBILEQ and the QQ app id.
            if (ePlatform.WX.val == loginRecord.platform) {
                loginType = "WX";
                appId = YsdkContext.getInstance().getWxAppId();
            } else {
                loginType = "MOBILEQ";
                appId = YsdkContext.getInstance().getQQAppId();
            }
            //首先，埋入业务侧的cookie.
            if (cookies != null) {
                Iterator<String> iterator = cookies.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = cookies.get(key);
                    // Entries with an empty key or value are skipped.
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        cookieManager.setCookie(url, buildCookie(key, value, ".qq.com"));
                    }
                }
            }

            //其次，埋入sdk侧的cookie(一般在.qq.com下跨域可以使用)
            cookieManager.setCookie(url, buildCookie("yyb_guid", String.valueOf(LaunchGiftInfo.getYybGuid()), ".qq.com"));
            cookieManager.setCookie(url, buildCookie("game_uid", String.valueOf(LaunchGiftInfo.getGameUid()), ".qq.com"));
            cookieManager.setCookie(url, buildCookie("pf", String.valueOf(loginRecord.platform), ".qq.com"));
            cookieManager.setCookie(url, buildCookie("logintype", loginType, ".qq.com"));
            cookieManager.setCookie(url, buildCookie("openid", loginRecord.open_id, ".qq.com"));
            cookieManager.setCookie(url, buildCookie("access_token", loginRecord.getAccessToken(), ".qq.com"));
            cookieManager.setCookie(url, buildCookie("pkg_name", packageName, ".qq.com"));
            cookieManager.setCookie(url, buildCookie("appid", appId, ".qq.com"));
            CookieSyncManager.getInstance().sync();
        } else {
            Logger.i("host is not qq.com");
        }

    }

    private void markClearHistory() {
        needClearHistory = true;
    }

    private static boolean isBridgePage(WebView view) {
        if (view == null) {
            return false;
        }
        String pageUrl = view.getUrl();
        if (StringUtil.isEmpty(pageUrl)) {
            return false;
        }
        String pageHost = Uri.parse(pageUrl).getHost();
        return pageHost != null && pageHost.toLowerCase().endsWith(".qq.com");
    }


    /**
     * Runs from BrowserView.bindPresenter during construction: settings first, which install the
     * WebViewClient, then the chrome client and bridge.
     */
    @Override
    public void init() {
        configureSettings();
        setupJsBridge();
    }

    /**
     * Answers the chooser opened by openFileSelector; the request code must match the one passed
     * there, and other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.i(BrowserManager.TAG, "onActivityResult");
        if (requestCode == 51426) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing intent is replaced by an empty one, so getData and getDataString
                    // return null instead of failing.
                    if (intent == null) {
                        intent = new Intent();
                    }
                    if (uploadCallback != null) {
                        uploadCallback.onReceiveValue(intent.getData());
                        uploadCallback = null;
                    } else if (filePathCallback != null) {
                        // A data string gives a one-element array. Otherwise, on API 16 and above,
                        // clip data gives one entry per item, so three picked files give an array
                        // of three. Anything else, or a parse failure, delivers null.
                        Uri[] result = null;
                        try {
                            if (intent.getDataString() != null) {
                                result = new Uri[]{Uri.parse(intent.getDataString())};
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    if (intent.getClipData() != null) {
                                        result = new Uri[intent.getClipData().getItemCount()];
                                        for (int i = 0; i < result.length; i++) {
                                            result[i] = intent.getClipData().getItemAt(i).getUri();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                        filePathCallback.onReceiveValue(result);
                        filePathCallback = null;
                    } else {
                        return;
                    }
                } else {
                    // A cancel answers the pending callback with null so the page's request
                    // completes. Each callback is nulled after use so it is answered only once.
                    if (uploadCallback != null) {
                        uploadCallback.onReceiveValue(null);
                        uploadCallback = null;
                    } else if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(BrowserManager.OnCloseListener listener) {
        this.listener = listener;
    }

    /**
     * show runs first so the window exists, and cookies are synced before loading so the first
     * request carries them.
     */
    public void loadUrl(String url, HashMap<String, String> cookies) {
        host.show();
        syncCookies(host.getWebView().getContext(), url, cookies);
        if (YsdkContext.getInstance().isDebugMode()) {
            Logger.i(BrowserManager.TAG, url);
        }
        host.getWebView().loadUrl(url);
        markClearHistory();
    }

    @Override
    public void onDestroy() {

        // Listener exceptions are caught so they do not skip BrowserManager.release.
        try {
            if (listener != null) {
                listener.onClose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BrowserManager.release();
    }

    public YYBJsBridgeProxy getJsBridge() {
        return this.jsBridge;
    }

    public void configureSettings() {
        WebSettings webSettings = host.getWebView().getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(host.getWebView().getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of app cache, kept in the app's cache directory.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCachePath(host.getWebView().getContext().getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        host.getWebView().setWebViewClient(new BrowserPresenter.ViewClient());
        host.getWebView().setDownloadListener(new BrowserPresenter.DownloadHandler());

        // 根据开发模式,调试模式打开
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Remote content debugging follows the config switch, which defaults to off, and
            // enabling it is reported to VerificationHelper; on KITKAT and below it is left
            // untouched.
            if (Config.isSwitchEnabled("YSDK_ICON_WEBVIEW_DEBUG", false)) {
                WebView.setWebContentsDebuggingEnabled(true);
                VerificationHelper.onWebViewDebugEnabled();
            } else {
                WebView.setWebContentsDebuggingEnabled(false);
            }
        }

        host.getWebView().getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        host.getWebView().getSettings().setAppCacheEnabled(true);
        host.getWebView().getSettings().setAllowFileAccess(false);

        String userAgent = host.getWebView().getSettings().getUserAgentString();
        // The tokens are appended straight onto the existing agent, e.g.
        // "<agent>YSDKVersion/<sdk>/GameIcon/<icon>/JVersion/1.1.0"; an empty agent leaves the
        // tokens alone.
        String appendAgent = "YSDKVersion/" + YsdkContext.getInstance().getSdkVersion() + "/GameIcon/" + IconApi.getInstance().getIconVersion() + "/JVersion/1.1.0";
        if (!StringUtil.isEmpty(userAgent)) {
            appendAgent = userAgent + appendAgent;
        }
        host.getWebView().getSettings().setUserAgentString(appendAgent);
    }

    /**
     * The chrome client gets the same bridge so console messages can reach it. On API 11 and above
     * the three named JavaScript interfaces are removed from the WebView.
     */
    public void setupJsBridge() {
        jsBridge = new YYBJsBridgeProxy(host.getWebView(), context);
        host.getWebView().setWebChromeClient(new ChromeClient(jsBridge, context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            host.getWebView().removeJavascriptInterface("searchBoxJavaBridge_");
            host.getWebView().removeJavascriptInterface("accessibility");
            host.getWebView().removeJavascriptInterface("accessibilityTraversal");
        }
    }

    /**
     * resume and pause need the bridge, which exists once init has run from the constructor.
     */
    public void resume() {
        jsBridge.onResume();
    }

    public void pause() {
        jsBridge.onPause();
    }

    /**
     * Hands each download URL to an external ACTION_VIEW activity; NEW_TASK lets startActivity
     * work from a non-Activity context.
     */
    private class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            host.getWebView().getContext().startActivity(intent);
        }
    }

    /**
     * Answers file chooser requests through the presenter's callback fields, confirms alerts
     * silently and treats console messages as possible bridge calls.
     */
    final class ChromeClient extends WebChromeClient {
        public BaseJsBridgeProxy jsBridge = null;
        public Context context;

        public ChromeClient(BaseJsBridgeProxy proxy, Context context) {
            jsBridge = proxy;
            this.context = context;
        }

        @Override
        public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
            openFileSelector(uploadMsg, null, false);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback callback, FileChooserParams fileChooserParams) {
            openFileSelector(null, callback, false);
            return true;
        }

        /*
        * 选择文件
        */
        protected void openFileSelector(ValueCallback uploadMsg, ValueCallback filePathMsg, boolean allowMultiple) {
            try {
                Logger.i(BrowserManager.TAG, "Open File for Select");
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                }
                uploadCallback = uploadMsg;
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = filePathMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                YsdkContext.getInstance().getActivity().startActivityForResult(
                        Intent.createChooser(intent, ""),
                        51426);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean shouldHandleUrl(String url) {
            if (StringUtil.isEmpty(url)) {
                return false;
            }
            if (url.startsWith("http") || url.startsWith("https")) {
                return false;
            }
            if (url.startsWith("jsb://")) {
                if (jsBridge != null && isBridgePage(host.getWebView())) {
                    jsBridge.invoke(url);
                }
                return true;
            }
            if (url.equals("about:blank;") || url.equals("about:blank")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage == null) {
                return false;
            }
            String message = consoleMessage.message();
            ChromeClient.this.shouldHandleUrl(message);
            return super.onConsoleMessage(consoleMessage);
        }

        // On JS alert,
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // we don't want to show any UI about JS alert
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    private class ViewClient extends WebViewClient {


        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            super.doUpdateVisitedHistory(webView, url, isReload);
            if (needClearHistory) {
                needClearHistory = false;
                host.getWebView().clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            host.showError(view, url);
            if (StringUtil.isEmpty(url)) {
                return false;
            }
            if (url.startsWith("http") || url.startsWith("https")) {
                return false;
            }
            if (url.startsWith("jsb://")) {

                if (jsBridge != null && isBridgePage(view)) {
                    jsBridge.invoke(url);
                }

                return true;
            }
            if (url.equals("about:blank;") || url.equals("about:blank")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    return false;
                } else {
                    return true;
                }
            }

            UrlLauncher.openAppStore(context, url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView is hidden and the error page shown, bound to the failing URL.
            host.setErrorVisible(true);
            host.showError(view, failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
