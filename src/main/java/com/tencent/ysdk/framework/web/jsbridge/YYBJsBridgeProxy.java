package com.tencent.ysdk.framework.web.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.tencent.smtt.sdk.WebView;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.share.impl.ShareModule;

import java.io.ByteArrayOutputStream;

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

    /**
     * A screenshot of the game, from the source the game set through YSDKApi.setScreenCapturer,
     * answered as a base64 PNG; RESULT_ERROR when there is no source or no image.
     */
    public void captureImage(Uri call, int seqid, String method, String callback) {
        IScreenImageCapturer capturer = ShareModule.get().screenCapturer;
        Bitmap image = capturer == null ? null : capturer.caputureImage();
        if (image == null) {
            response(callback, seqid, method, RESULT_ERROR, "no screenshot");
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        response(callback, seqid, method, 0, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
    }
}
