/*
 * Builds WeChat OpenSDK requests for sharing text, links, images, app data and files, and wraps
 * the IWXAPI calls for sending, registration and capability checks. One lazily created instance
 * holds the API, and init must run first because every method that touches mApi needs it. init
 * also hands the same API to ShareWechatCallback and registers the app id. The share methods only
 * assemble a request, which the caller then passes to send. Each request gets a transaction id
 * starting with FN_TAG, which ShareWechatCallback uses to recognise its own responses.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.app.Activity;

import com.lanvelor.fnsdk.core.LogUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Random;

public class ShareWechat {
	/**
	 * Prefix of every transaction id built here; ShareWechatCallback.handleWeixin ignores intents
	 * whose transaction lacks it.
	 */
	public static final String FN_TAG = "fn_";
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	private IWXAPI mApi = null;
	private static ShareWechat mShareWechat;
	private Random mRandom = null;
	
	/**
	 * checkThumbData rejects only lengths above this, so exactly 32768 bytes passes; file and
	 * image data must stay strictly below SIZE_10M.
	 */
	private static final int SIZE_32K = 32768;
	private static final int SIZE_10M = 10485760;
	
	private ShareWechat() {
		mRandom = new Random();
	}

	/**
	 * Synchronized lazy singleton; the instance cannot send or query until init sets mApi.
	 */
	public static synchronized ShareWechat getInstance() {
		if (mShareWechat == null) {
			mShareWechat = new ShareWechat();
		}
		return mShareWechat;
	}

	/**
	 * Creates the API for this activity and app id, then hands it to ShareWechatCallback, whose
	 * init also clears pending share records. Only after that is the app id registered.
	 */
	protected void init(Activity mainActivity, String appId) {
		mApi = WXAPIFactory.createWXAPI(mainActivity, appId, false);
		ShareWechatCallback.getInstance().init(mainActivity, mApi);

		regToAttachmentBar(appId);
	}

	public boolean send(BaseReq req) {
		return mApi.sendReq(req);
	}
	
	/**
	 * The same text serves as both the payload and the message description.
	 */
	public SendMessageToWX.Req shareText(String text) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text_");
        req.message = msg;
        return req;
	}
	
	/**
	 * checkThumbData only logs a missing or oversized thumbnail; the request is built with it
	 * either way.
	 */
	public SendMessageToWX.Req shareLink(String url, String title, String desc, byte[] thumbData) {
		checkThumbData(thumbData);
		
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        msg.thumbData = thumbData;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("link_");
        req.message = msg;

        return req;
	}
	
	public SendMessageToWX.Req shareImg(WXImageObject imgObj, byte[] thumbData) {
		checkThumbData(thumbData);
		
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.description = "我的图片";
        msg.thumbData = thumbData;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img_");
        req.message = msg;

        return req;
	}
	
	/**
	 * Both the URL and the file-path variants store the string in imagePath; they differ only in
	 * name.
	 */
	public SendMessageToWX.Req shareImgUrl(String image_url, byte[] thumbData) {
		WXImageObject imgObj = new WXImageObject();
		imgObj.imagePath = image_url;
		return shareImg(imgObj, thumbData);
	}

	public SendMessageToWX.Req shareImgPath(String filePath, byte[] thumbData) {
		WXImageObject imgObj = new WXImageObject();
		imgObj.imagePath = filePath;
		return shareImg(imgObj, thumbData);
	}
	
	public SendMessageToWX.Req shareImgData(byte[] fileData, byte[] thumbData) {
		WXImageObject imgObj = new WXImageObject();
		imgObj.imageData = fileData;
		return shareImg(imgObj, thumbData);
	}
	
	/**
	 * Concatenating with an empty string turns a null extInfo into the text "null" instead of
	 * leaving the field null.
	 */
	public SendMessageToWX.Req shareApp(String title, String desc, byte[] thumbData, String extInfo) {
		checkThumbData(thumbData);
		
        WXAppExtendObject app = new WXAppExtendObject();
        app.extInfo = "" + extInfo;

        WXMediaMessage msg = new WXMediaMessage();
        msg.thumbData = thumbData;
        msg.title = title;
        msg.description = desc;
        msg.mediaObject = app;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("app_");
        req.message = msg;

        return req;
	}
	
	/**
	 * fileExtension goes into the message description; fileData and thumbData are checked and
	 * logged, not rejected.
	 */
	public SendMessageToWX.Req shareFile(String title, String fileExtension, byte[] fileData, byte[] thumbData) {
		checkFileData(fileData);
		checkThumbData(thumbData);
		
        WXFileObject fileObj = new WXFileObject();
        fileObj.fileData = fileData;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObj;
        msg.description = fileExtension;
        msg.thumbData = thumbData;
        msg.title = title;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("file_");
        req.message = msg;

        return req;
	}
	
	public JumpToBizProfile.Req jumpToBizProfile(String userName, String extInfo) {
		JumpToBizProfile.Req req = new JumpToBizProfile.Req();
		req.toUserName = userName;
		req.profileType = 0;
		req.extMsg = extInfo;
		//标识该消息的唯一性
		req.transaction = buildTransaction("biz_");
		
		return req;
	}
	
	public boolean regToAttachmentBar(String appId) {
		return mApi.registerApp(appId);
	}
	
	public void unregFromAttachmentBar() {
		mApi.unregisterApp();
	}
	
	public boolean checkWxInstalled() {
		return mApi.isWXAppInstalled();
	}
	
	public boolean checkIsSupportMoments() {
		return mApi.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}
	
	/**
	 * The id is FN_TAG, then the prefix (omitted when null), then the current milliseconds, then a
	 * four-digit suffix from nextInt(4), which ranges from 0000 to 0003. shareText thus yields
	 * "fn_text_" followed by the millis and, say, "0002".
	 */
	private String buildTransaction(String prefix) {
		return FN_TAG + (prefix == null? String.valueOf(System.currentTimeMillis()):
			(prefix + System.currentTimeMillis())) + String.format("%04d", mRandom.nextInt(4));
	}
	
	/**
	 * Returns false and logs when the thumbnail is null or longer than SIZE_32K.
	 */
	private boolean checkThumbData(byte[] thumbData) {
		String msg = null;
		if(thumbData == null)
			msg = "#### thumbData = null!";
		else if(thumbData.length > SIZE_32K)
			msg = "#### thumbData.length must less than 32k!, " + thumbData.length + "B";

		if(msg != null) {
			LogUtil.e(msg);
			return false;
		}
		
		return true;
	}

	/**
	 * Same pattern with the 10M limit, where a length equal to SIZE_10M already fails.
	 */
	private boolean checkImageData(byte[] imageData) {
		String msg = null;
		if(imageData == null)
			msg = "#### imageData = null!";
		else if(imageData.length >= SIZE_10M)
			msg = "#### imageData.length must less than 10M!, " + imageData.length + "B";

		if(msg != null) {
			LogUtil.e(msg);
			return false;
		}
		
		return true;
	}

	private boolean checkFileData(byte[] fileData) {
		String msg = null;
		if(fileData == null)
			msg = "#### fileData = null!";
		else if(fileData.length >= SIZE_10M)
			msg = "#### fileData.length must less than 10M!, " + fileData.length + "B";

		if(msg != null) {
			LogUtil.e(msg);
			return false;
		}
		
		return true;
	}
}
