/*
 * Shares a bitmap as an image either to WeChat or to QQ. For WeChat, shareToWX sends a
 * SendMessageToWX request carrying the full PNG and a 120-pixel-wide thumbnail. For QQ, shareToQQ
 * writes the PNG to a file and gives its path to QzONE or QQ sharing through the Tencent SDK. Both
 * paths get their bytes from compress. Every QQ outcome reaches the one qqResult listener, and
 * WeChat's answer arrives through WXEntryActivity.
 */
package com.tencent.ysdk.module.share.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.libware.log.Logger;
import com.tencent.ysdk.module.ModuleBase;
import com.tencent.ysdk.module.ModuleManager;
import com.tencent.ysdk.module.user.impl.wx.WXUserModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The "share" module: sends an image to WeChat (a chat or moments) or to QQ (friends or QZone)
 * through their apps, and keeps the game's screenshot source. A share that can't be sent throws;
 * the apps' answers are only logged.
 */
public class ShareModule extends ModuleBase {

    /**
     * Thumbnail width in pixels; the height is derived from the bitmap's aspect ratio.
     */
    private static final int THUMB_SIZE = 120;

    /**
     * The game's screenshot source, set through YSDKApi.setScreenCapturer and read by other code
     * when a browser page asks for an image.
     */
    public IScreenImageCapturer screenCapturer;

    /**
     * Shared by every QQ and QZone share; it only logs, so the caller of shareToQQ never learns
     * the outcome.
     */
    private final IUiListener qqResult = new IUiListener() {
        @Override
        public void onComplete(Object answer) {
            Logger.info("ShareModule", "QQ share done");
        }

        @Override
        public void onError(UiError error) {
            Logger.error("ShareModule", "QQ share failed: " + error.errorMessage);
        }

        @Override
        public void onCancel() {
            Logger.info("ShareModule", "QQ share cancelled");
        }
    };

    public static ShareModule get() {
        return (ShareModule) ModuleManager.getInstance().getModule("share");
    }

    @Override
    public void init() {
        name = "share";
    }

    @Override
    public void selfCheck() {
        // WeChat answers shares as well as sign-ins at PACKAGE.wxapi.WXEntryActivity, so sharing
        // needs the same manifest check as login.
        WXUserModule.checkWXEntry();
    }

    public void shareToWX(int scene, Bitmap bitmap, String title, String desc, String extInfo) {
        WXImageObject image = new WXImageObject();
        image.imageData = compress(bitmap);
        WXMediaMessage msg = new WXMediaMessage(image);
        msg.title = title;
        msg.description = desc;
        msg.messageExt = extInfo;
        // Multiplying before dividing keeps the ratio exact in integers, e.g. 1080x1920 gives
        // 120x213; a very wide 2000x10 image gives 0, raised to 1.
        msg.thumbData = compress(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
                Math.max(1, THUMB_SIZE * bitmap.getHeight() / bitmap.getWidth()), true));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The "ysdk_" prefix is what WXUserModule.handleIntent requires before it accepts WeChat's
        // answer.
        req.transaction = "ysdk_img_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        YsdkContext context = YsdkContext.getInstance();
        // A false return from sendReq is turned into an exception for the caller.
        if (!WXAPIFactory.createWXAPI(context.getContext(), context.getWXAppId(), false).sendReq(req)) {
            throw new IllegalStateException("WeChat is not installed");
        }
    }

    /**
     * The QQ app takes a local image: the bitmap goes to a file in the external cache first.
     */
    public void shareToQQ(boolean toQZone, Bitmap bitmap, String title, String desc) {
        Context context = YsdkContext.getInstance().getContext();
        // The timestamp gives each share its own file name.
        File file = new File(context.getExternalCacheDir(), "ysdk_share_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(compress(bitmap));
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so both share methods fail the same way.
            throw new IllegalStateException("can't write the image: " + e.getMessage());
        }
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, file.getPath());
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
        Tencent tencent = Tencent.createInstance(YsdkContext.getInstance().getQQAppId(), context);
        if (toQZone) {
            tencent.publishToQzone(YsdkContext.getInstance().getActivity(), params, qqResult);
        } else {
            tencent.shareToQQ(YsdkContext.getInstance().getActivity(), params, qqResult);
        }
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect.
     */
    private static byte[] compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
