package com.tencent.ysdk.module.share.impl;

import android.graphics.Bitmap;

/**
 * The game's screenshot source, set through YSDKApi.setScreenCapturer: the platform asks it for
 * an image of the game when a page of its in-game browser wants one.
 */
public interface IScreenImageCapturer {
    Bitmap caputureImage();
}
