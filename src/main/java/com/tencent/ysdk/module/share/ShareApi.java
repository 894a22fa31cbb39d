package com.tencent.ysdk.module.share;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.ysdk.module.share.impl.ShareModule;

/**
 * The share part of the platform SDK: an image with a title and a text, to a WeChat chat or
 * moments, QQ friends or QZone, through the "share" module. A share that can't be sent throws
 * IllegalStateException; extInfo goes with the WeChat message (QQ takes none).
 */
public class ShareApi {

    private static final ShareApi instance = new ShareApi();

    public static ShareApi getInstance() {
        return instance;
    }

    public void shareToWXFriend(Bitmap bitmap, String title, String desc, String extInfo) {
        ShareModule.get().shareToWX(SendMessageToWX.Req.WXSceneSession, bitmap, title, desc, extInfo);
    }

    public void shareToWXTimeline(Bitmap bitmap, String title, String desc, String extInfo) {
        ShareModule.get().shareToWX(SendMessageToWX.Req.WXSceneTimeline, bitmap, title, desc, extInfo);
    }

    public void shareToQQFriend(Bitmap bitmap, String title, String desc, String extInfo) {
        ShareModule.get().shareToQQ(false, bitmap, title, desc);
    }

    public void shareToQZone(Bitmap bitmap, String title, String desc, String extInfo) {
        ShareModule.get().shareToQQ(true, bitmap, title, desc);
    }
}
