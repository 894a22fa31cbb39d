package com.tencent.ysdk.framework.web.jsbridge;

import android.content.Context;
import android.net.Uri;

import com.tencent.smtt.sdk.WebView;
import com.tencent.ysdk.framework.web.browser.BrowserManager;
import com.tencent.ysdk.libware.log.Logger;
import com.tencent.ysdk.libware.util.BundleUtil;
import com.tencent.ysdk.libware.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The bridge between a page and the SDK. A page calls a JS API by loading (or logging)
 * {@code jsb://<method>/<seqid>/<callback>?<parameters>}; invoke runs the bridge's public method
 * {@code void <method>(Uri call, int seqid, String method, String callback)}, which reads its
 * parameters from the call and answers through response. The page's callback function gets one
 * object: {"result": 0 or an error code, "data": text, "method": ..., "seqid": ...}.
 */
public abstract class BaseJsBridgeProxy {

    public static final int RESULT_NO_METHOD = -1;
    public static final int RESULT_ERROR = -2;

    protected final WebView webView;
    protected final Context context;

    public BaseJsBridgeProxy(WebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    public void invoke(String url) {
        Uri call = Uri.parse(url);
        String method = call.getHost();
        List<String> path = call.getPathSegments();
        int seqid = path.size() > 0 ? BundleUtil.parseIntOrDefault(path.get(0), 0) : 0;
        String callback = path.size() > 1 ? path.get(1) : null;
        try {
            getClass().getMethod(method, Uri.class, int.class, String.class, String.class)
                    .invoke(this, call, seqid, method, callback);
        } catch (NoSuchMethodException e) {
            response(callback, seqid, method, RESULT_NO_METHOD, "no such method");
        } catch (Exception e) {
            Logger.e(BrowserManager.TAG, "jsb call failed: " + url + " " + e);
            response(callback, seqid, method, RESULT_ERROR, String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }

    /**
     * Answers a call by calling the page's callback; a call without a callback gets no answer.
     * Runs on the UI thread.
     */
    protected void response(String callback, int seqid, String method, int result, String data) {
        if (StringUtil.isEmpty(callback)) {
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("result", result);
            answer.put("data", data);
            answer.put("method", method);
            answer.put("seqid", seqid);
        } catch (JSONException e) {
            // keys are not null
        }
        webView.evaluateJavascript(callback + "(" + answer + ")", null);
    }
}
