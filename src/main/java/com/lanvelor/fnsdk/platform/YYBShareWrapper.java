/*
 * Shares an image file to WeChat friends or moments, or to QQ friends or QZone, through the YSDK
 * ShareApi. shareToWX and shareToQQ pick the target from the shareTo string and send anything
 * other than the friends name to moments or QZone. Each target method loads the image with
 * getBitmap and turns a missing image into a failure. It then calls ShareApi with the item's
 * title, description and extInfo, and reports success as soon as that call returns without
 * throwing. The QQ path first stores the app label in the item as appName, so both QQ targets can
 * use it as a fallback title.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.share.wechat.ShareWechat;
import com.tencent.ysdk.module.share.ShareApi;

import java.io.File;

public class YYBShareWrapper {

    /**
     * shareTo is compared to these names ignoring case.
     */
    private static final String TO_WX_FRIEND = "wechat_friends"; //分享到微信好友
    private static final String TO_WX_MOMENT = "wechat_moments"; //分享到朋友圈
    private static final String TO_QQ_FRIEND = "qq_friends";     //QQ好友
    private static final String TO_QQ_MOMENT = "qq_zone";        //QZone

    /**
     * 分享图片到微信
     * @param shareTo 见 TO_WX_FRIEND，TO_WX_MOMENT
     * @param itemShare
     * @param shareListener
     */
    public static void shareToWX(Activity activity, final String shareTo,FNShareItem itemShare, final FNShareListener shareListener) {

        // Only the moments target checks that the installed WeChat supports moments.
        if (TO_WX_MOMENT.equalsIgnoreCase(shareTo)) {
            if (!ShareWechat.getInstance().checkIsSupportMoments()) {
                if (shareListener != null) {
                    shareListener.onFail(itemShare, "您的微信版本不支持分享到微信朋友圈");
                }
                return;
            }
        }

        // itemShare is dereferenced outside any try block, so it must not be null.
        String filepath = itemShare.imagePath;

        // Example: "WECHAT_FRIENDS" goes to friends, while "wechat_moments" or any other string
        // goes to the timeline.
        if(TO_WX_FRIEND.equalsIgnoreCase(shareTo)) {
            shareToWXFriend(filepath,itemShare, shareListener);
        } else {
            shareToWXTimeline(filepath,itemShare, shareListener);
        }
    }

    /**
     * 分享图片到微信好友
     * @param shareListener
     */
    public static void shareToWXFriend(String imagePath,FNShareItem itemShare,final FNShareListener shareListener) {

        try {
            Bitmap bitmap = getBitmap(imagePath);

            if (bitmap == null) {
                // Thrown into the catch below, so a missing image reaches the listener's onFail
                // with the path in the message.
                throw new IllegalArgumentException("Couldn't find image file: " + imagePath);
            }

            // Null when the item has no extInfo; it is passed to ShareApi as is.
            String extInfo = itemShare.get("extInfo");
            ShareApi.getInstance().shareToWXFriend(bitmap, itemShare.title, itemShare.desc, extInfo);
            // onSucceed follows directly after the ShareApi call returns, with no result from the
            // share itself.
            if (shareListener != null) {
                shareListener.onSucceed(itemShare);
            }

        } catch (Exception e) {

            LogUtil.e("Share fail: " + e.getMessage());

            if (shareListener != null) {
                shareListener.onFail(itemShare, "Share fail: " + e.getMessage());
            }
        }
    }

    /**
     * 分享图片到微信朋友圈
     * @param shareListener
     */
    public static void shareToWXTimeline(String imagePath,FNShareItem itemShare, final FNShareListener shareListener) {

        try {
            Bitmap bitmap = getBitmap(imagePath);

            if (bitmap == null) {
                throw new IllegalArgumentException("Couldn't find image file: " + imagePath);
            }

            String extInfo = itemShare.get("extInfo");
            ShareApi.getInstance().shareToWXTimeline(bitmap, itemShare.title, itemShare.desc, extInfo);

            if (shareListener != null) {
                shareListener.onSucceed(itemShare);
            }

        } catch (Exception e) {
            LogUtil.e("Share fail: " + e.getMessage());
            if (shareListener != null) {
                shareListener.onFail(itemShare, "Share fail: " + e.getMessage());
            }
        }
    }

    /**
     * 分享图片到QQ
     *
     * @param shareTo 见 TO_QQ_FRIEND，TO_QQ_MOMENT
     * @param itemShare
     * @param shareListener
     */
    public static void shareToQQ(Activity activity, final String shareTo,FNShareItem itemShare, final FNShareListener shareListener) {

        String filepath = itemShare.imagePath;

        // Set before dispatch so both QQ targets can use it as the fallback title.
        itemShare.put("appName",getAppName(activity));

        // Example: "QQ_FRIENDS" goes to friends, while "qq_zone" or any other string goes to
        // QZone.
        if(TO_QQ_FRIEND.equalsIgnoreCase(shareTo)) {
            shareToQQFriend(filepath,itemShare, shareListener);
        } else {
            shareToQZone(filepath,itemShare, shareListener);
        }
    }

    /**
     * 分享图片到QQ
     *
     * @param itemShare
     * @param shareListener
     */
    public static void shareToQQFriend(String imagePath,FNShareItem itemShare, final FNShareListener shareListener) {

        try {
            Bitmap bitmap = getBitmap(imagePath);

            if (bitmap == null) {
                throw new IllegalArgumentException("Couldn't find image file: " + imagePath);
            }

            // An empty or null title is replaced by the app label, which also changes the caller's
            // item.
            if(TextUtils.isEmpty(itemShare.title)){
                itemShare.title = itemShare.get("appName");
            }

            String extInfo = itemShare.get("extInfo");
            ShareApi.getInstance().shareToQQFriend(bitmap, itemShare.title, itemShare.desc, extInfo);

            if (shareListener != null) {
                shareListener.onSucceed(itemShare);
            }

        } catch (Exception e) {
            LogUtil.e("Share fail: " + e.getMessage());
            if (shareListener != null) {
                shareListener.onFail(itemShare, "Share fail: " + e.getMessage());
            }
        }
    }

    /**
     * 分享图片到Qzone
     *
     * @param itemShare
     * @param shareListener
     */
    public static void shareToQZone(String imagePath,FNShareItem itemShare, final FNShareListener shareListener) {

        try {
            Bitmap bitmap = getBitmap(imagePath);

            if (bitmap == null) {
                throw new IllegalArgumentException("Couldn't find image file: " + imagePath);
            }

            if(TextUtils.isEmpty(itemShare.title)){
                itemShare.title = itemShare.get("appName");
            }

            String extInfo = itemShare.get("extInfo");
            ShareApi.getInstance().shareToQZone(bitmap,itemShare.title,itemShare.desc,extInfo);

            if (shareListener != null) {
                shareListener.onSucceed(itemShare);
            }

        } catch (Exception e) {
            LogUtil.e("Share fail: " + e.getMessage());
            if (shareListener != null) {
                shareListener.onFail(itemShare, "Share fail: " + e.getMessage());
            }
        }
    }

    private static Bitmap getBitmap(String path) {
        Bitmap bitmap = null;

        // A null or empty path, a missing file or an undecodable file each give null, since
        // decodeFile returns null when it cannot decode.
        if (!TextUtils.isEmpty(path)) {
            try {
                File file = new File(path);
                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    private static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the label from the app's own package info; any Throwable falls back to the
            // fixed name "游戏".
            return pm.getApplicationInfo(context.getPackageName(), 0).loadLabel(pm).toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return "游戏";
        }
    }


}
