/*
 * Opens a URL by its scheme: "tmast" goes to openAppStore, any scheme containing "http" opens the
 * in-app browser through BrowserManager, and other schemes do nothing. openAppStore fires an
 * ACTION_VIEW intent and falls back to a web page when no app handles it.
 */
package com.tencent.ysdk.framework.web.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.web.browser.BrowserManager;

import java.util.HashMap;

public class UrlLauncher {

    /**
     * The panel size comes from query parameters for the current orientation; in portrait,
     * ?portrait_width=80&portrait_height=60 gives 80 and 60. A missing value stays 0, which makes
     * BrowserView use its defaults, and a non-numeric one stops parsing and leaves the rest at 0.
     * A URL without a scheme throws here and is only logged.
     */
    public static void openUrl(Context context, String url, HashMap<String, String> cookies) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme.equals("tmast")) {
                openAppStore(context, url);
            } else if (scheme.contains("http")) {
                int width = 0;
                int height = 0;
                try {
                    int orientation = context.getResources().getConfiguration().orientation;
                    String strWidth;
                    String strHeight;


                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        strWidth = uri.getQueryParameter("portrait_width");
                        strHeight = uri.getQueryParameter("portrait_height");
                    } else {
                        strWidth = uri.getQueryParameter("landscape_width");
                        strHeight = uri.getQueryParameter("landscape_height");
                    }
                    if (!TextUtils.isEmpty(strWidth)) {
                        width = Integer.parseInt(strWidth);
                    }
                    if (!TextUtils.isEmpty(strHeight)) {
                        height = Integer.parseInt(strHeight);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The browser is created on the SDK activity, not on the context passed in.
                BrowserManager.create(YsdkContext.getInstance().getActivity(), width, height).loadUrl(url, cookies);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openUrl with no extra cookies.
     */
    public static void openUrlSimple(Context context, String url) {
        openUrl(context, url, null);
    }

    /**
     * 拉起应用宝
     */
    public static void openAppStore(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean hasHandler = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                hasHandler = true;
            }
            // 如果可以处理该intent, 那么启动应用宝
            if (!hasHandler) {
                Toast.makeText(context, "请下载应用宝后重试", Toast.LENGTH_LONG).show();
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("http://app.qq.com/#id=detail&appid=APP_ID_PLACEHOLDER"));
                context.startActivity(intent);
            } else {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
