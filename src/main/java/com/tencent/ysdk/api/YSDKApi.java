package com.tencent.ysdk.api;

import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.ModuleBase;
import com.tencent.ysdk.module.ModuleManager;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.share.impl.ShareModule;
import com.tencent.ysdk.module.user.impl.UserModule;
import com.tencent.ysdk.module.user.impl.qq.QQUserModule;
import com.tencent.ysdk.module.user.impl.wx.WXUserModule;

/**
 * The platform SDK's calls for the game beside UserApi and ShareApi. The game hands on its
 * activity's results (onActivityResult: the QQ app's answers) and the intents its
 * PACKAGE.wxapi.WXEntryActivity gets (handleIntent: the WeChat app's answers).
 */
public class YSDKApi {

    /**
     * The user info kept from the last login on that platform goes to the UserListener's
     * onUserInfoNotify (flag -3 when there is none).
     */
    public static void queryUserInfo(ePlatform platform) {
        UserModule.get().queryUserInfo(platform);
    }

    /**
     * The source the platform asks for an image of the game, e.g. when a page of its in-game
     * browser wants a screenshot.
     */
    public static void setScreenCapturer(IScreenImageCapturer capturer) {
        ShareModule.get().screenCapturer = capturer;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ModuleBase qq = ModuleManager.getInstance().getModule("user_qq");
        if (qq instanceof QQUserModule) {
            ((QQUserModule) qq).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True when the intent was the WeChat app's answer to the platform.
     */
    public static boolean handleIntent(Intent intent) {
        ModuleBase wx = ModuleManager.getInstance().getModule("user_wx");
        return wx instanceof WXUserModule && ((WXUserModule) wx).handleIntent(intent);
    }
}
