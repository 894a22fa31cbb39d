/*
 * Registers itself with the platform's user API when constructed, so login and user-info notices
 * arrive here. On a login notice it closes any auto-login dialog, records whether the login
 * worked, and then forwards the notice to the game. A user-info notice goes straight to the game.
 * Both kinds of notice reach FNSpecialAdapterYYB.fnListener through callback, with the same three
 * parameters.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

/**
 * 应用宝渠道适配器：通过平台登录（QQ、微信或自动登录），登录结果和用户信息经
 * FNSpecialAdapterYYB.fnListener 回调给游戏。游戏须先初始化平台（YsdkContext.init）。
 * 回调码：0 成功（参数 openid、access_token、platform），否则为平台的失败码。
 */
public class FNAdapterYYB extends SsjjFNAdapter implements UserListener {

	public static final int LOGINTYPE_QQ = 1;
	public static final int LOGINTYPE_WX = 2;

	public enum LoginWay {
		LOGIN_SPECIAL_QQ, LOGIN_SPECIAL_WEIXIN
	}

	public LoginWay way;
	public int invokeLoginCount = 0;
	public int mLoginType = 0;//最近一次登录成功的平台
	public boolean isAccessTokenInvalid = false;//登录失败后为true，下次登录拉起QQ/微信

	private Dialog mLoginDialog;

	public FNAdapterYYB() {
		UserApi.getInstance().setUserListener(this);
	}

	void qqLogin() {
		UserApi.getInstance().login(ePlatform.QQ);
	}

	void weixinLogin() {
		UserApi.getInstance().login(ePlatform.WX);
	}

	/**
	 * Closes any dialog already showing first, so that only one is open and the old one is not
	 * left on screen without a reference. The new dialog cannot be cancelled, so it stays until
	 * the next login notice closes it.
	 */
	void showAutoLoginDialog(Activity activity) {
		closeLoginDialog();
		mLoginDialog = new AlertDialog.Builder(activity).setMessage("正在自动登录...").setCancelable(false).show();
	}

	private void closeLoginDialog() {
		if (mLoginDialog != null) {
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
	}

	@Override
	public void onLoginNotify(UserLoginRet ret) {
		LogUtil.i("yyb login flag " + ret.flag + " " + ret.msg);
		closeLoginDialog();
		// A flag of 0 means success: it records the platform and hands the platform context to
		// GdtEventHelper.saveFirstLoginTime.
		if (ret.flag == 0) {
			mLoginType = ret.platform;
			isAccessTokenInvalid = false;
			GdtEventHelper.saveFirstLoginTime(YsdkContext.getInstance().getContext());
		} else {
			isAccessTokenInvalid = true;
		}
		callback(ret);
	}

	@Override
	public void onUserInfoNotify(UserLoginRet info) {
		callback(info);
	}

	/**
	 * Does nothing until the game has set a listener. The flag and message are passed through
	 * unchanged as the code and message.
	 */
	private void callback(UserLoginRet ret) {
		SsjjFNListener listener = FNSpecialAdapterYYB.fnListener;
		if (listener == null) {
			return;
		}
		SsjjFNParams params = new SsjjFNParams();
		params.put("openid", ret.open_id);
		params.put("access_token", ret.getAccessToken());
		params.put("platform", String.valueOf(ret.platform));
		listener.onCallback(ret.flag, ret.msg, params);
	}
}
