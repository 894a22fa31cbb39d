/*
 * Serves the extra commands a game sends to the YSDK channel: QQ and WeChat login, a user-info
 * query, PC free-password login setup, pay-finish reporting and the assistant's screenshot hook.
 * invoke stores the listener in the static fnListener and dispatches on the command string; a
 * command it does not match returns without a callback. init must run first, because the login and
 * query paths read and change state on the FNAdapterYYB it casts and keeps. captureImage stores
 * the bitmap that the capturer installed by setBbsCaptureListener later hands to YSDK, and
 * setFreePwdLogin remembers the last accepted PC account and code so it can reject a repeat.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSpecialAdapter;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.user.UserApi;

public class FNSpecialAdapterYYB extends SsjjFNSpecialAdapter {

	/**
	 * Overwritten by every invoke call, whatever the command, and shared by all instances because
	 * it is static.
	 */
	public static SsjjFNListener fnListener; // 最近一次invoke传入的回调

	private Activity mActivity = null;
	private FNAdapterYYB mAdapter = null;
	/**
	 * Null until captureImage stores a bitmap; the capturer from setBbsCaptureListener returns
	 * whatever is held here at capture time.
	 */
	private Bitmap shareBitmap;//保存功能截图

	/**
	 * Written in the request success callback and read on the UI thread, hence volatile. Empty
	 * inputs are rejected before the repeat check, so these initial empty strings never match a
	 * request.
	 */
	private volatile String pcUsername = "",pcVerifyCode = "";//上次设置成功的pc端登录账号及验证码

	@Override
	public void init(Activity context, SsjjFNAdapter adapter) {
		mActivity = context;
		// Throws ClassCastException if the adapter is not an FNAdapterYYB.
		mAdapter = (FNAdapterYYB) adapter;
	}

	@Override
	public boolean isSurportApi(String apiName) {
		// The same seven command names that invoke dispatches.
		return isIn(apiName,"login_qq","login_weixin","yybQueryMyInfo","set_free_password_login","func_logPayFinish"
				,/*小助手接口*/"yyb_api_setBbsCaptureListener","yyb_api_captureImage");
	}

	@Override
	public void invoke(Activity activity, String cmd, SsjjFNParams params,
					   SsjjFNListener listener) {

		// Saved before dispatch, so even an unmatched command replaces the previous listener.
		fnListener = listener;

		if ("login_qq".equals(cmd)) {

			loginQQ(activity, params, listener);

			return;
		}

		if ("login_weixin".equals(cmd)) {

			loginWeiXin(activity, params, listener);

			return;
		}

		if ("yybQueryMyInfo".equals(cmd)) {
			queryMyInfo(listener);
			return;
		}
		if("set_free_password_login".equals(cmd)){//设置免密码登录
			setFreePwdLogin(activity,params,listener);
			return;
		}

		if ("yyb_api_captureImage".equals(cmd)) {
			captureImage(activity, params, listener);
			return;
		}
		if ("yyb_api_setBbsCaptureListener".equals(cmd)){
			setBbsCaptureListener(activity,params,listener);
			return;
		}
		if ("func_logPayFinish".equals(cmd)) {
			logPayFinish(activity, params);
			return;
		}
	}

	//上报付费完成（仅首日上报时只在首次登录当天上报）
	private void logPayFinish(Activity activity, SsjjFNParams params) {
		// When GdtEventHelper limits reporting to the first-login day, a pay on any later day
		// sends nothing; a null params sends an empty money value.
		if (GdtEventHelper.isNeedPostPurchase(activity)) {
			SsjjFNLogManager.getInstance().sendEvent(activity, "pay", "finish", params == null ? "" : params.get("money"));
		}
	}

	/**
	 * 获取YSDK已经缓存的用户信息（QQ、微信）
	 * @param listener
	 */
	private void queryMyInfo(SsjjFNListener listener){

		// Only the QQ and WeChat login types trigger a query, and the listener is not called from
		// here.
		if (mAdapter.mLoginType == mAdapter.LOGINTYPE_QQ) {
			YSDKApi.queryUserInfo(ePlatform.QQ);
		} else if (mAdapter.mLoginType == mAdapter.LOGINTYPE_WX) {
			YSDKApi.queryUserInfo(ePlatform.WX);
		}

	}

	/**
	 * 设置免密登录:uid，name，pcUsername（PC端登录账号），pcVerifyCode（PC端验证码），
	 * serverid，roleid，rolename，deviceType（设备类型）。
	 * <p>
	 * 返回码：30001，设置成功；30002，设置失败，msg为错误信息
	 * @param activity
	 * @param fnParams
	 * @param fnListener
	 */
	private void setFreePwdLogin(final Activity activity, final SsjjFNParams fnParams, final SsjjFNListener fnListener){
		// Validation and the request both run on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String ERROR_MSG_NULL_UID = "uid为空",
						ERROR_MSG_NULL_PCUSER = "设置pc端登录账号为空",ERROR_MSG_NULL_PCVERIFY = "设置pc端登录验证码为空",
						ERROR_MSG_NULL_ROLEID = "roleid为空", ERROR_MSG_NULL_ROLENAME = "rolename为空", ERROR_MSG_NULL_SERVERID = "serverid为空",
						ERROR_MSG_NULL_DEVICETYPE = "deviceType为空", ERROR_MSG_ALREADY_SET = "您已经设置过该验证码，换个验证码试下";

				String uid = fnParams.get("uid");
				String name = fnParams.get("name");
				String pcUser = fnParams.get("pcUsername");
				String pcVerifyCode = fnParams.get("pcVerifyCode");
				String roleid = fnParams.get("roleid");
				String rolename = fnParams.get("rolename");
				String serverid = fnParams.get("serverid");
				String deviceType = fnParams.get("deviceType");

				String errMsg = "";

				// Fields are checked in this order and only the first empty one is reported; name
				// is never checked. Example: uid "" and pcUser "" give 30002 with the uid message.
				if (uid == null || "".equals(uid)) {
					errMsg = ERROR_MSG_NULL_UID;
				}else if (pcUser == null || "".equals(pcUser)){
					errMsg = ERROR_MSG_NULL_PCUSER;
				}else if (pcVerifyCode == null || "".equals(pcVerifyCode)){
					errMsg = ERROR_MSG_NULL_PCVERIFY;
				}else if (roleid == null || "".equals(roleid)) {
					errMsg = ERROR_MSG_NULL_ROLEID;
				} else if (rolename == null || "".equals(rolename)) {
					errMsg = ERROR_MSG_NULL_ROLENAME;
				} else if (serverid == null || "".equals(serverid)) {
					errMsg = ERROR_MSG_NULL_SERVERID;
				}else if (deviceType == null || "".equals(deviceType)) {
					errMsg = ERROR_MSG_NULL_DEVICETYPE;
				}else if(FNSpecialAdapterYYB.this.pcUsername.equals(pcUser) && FNSpecialAdapterYYB.this.pcVerifyCode.equals(pcVerifyCode)){
					errMsg = ERROR_MSG_ALREADY_SET;
				}


				if (!"".equals(errMsg)) {
					if (fnListener != null) {
						fnListener.onCallback(30002, errMsg, null);
					}
					return;
				}

				FNFreePwdLogin.getInstance().request(uid,name,pcUser,pcVerifyCode,roleid,rolename,serverid,deviceType,
						new FNFreePwdLogin.FNFreePwdLoginListener() {

							@Override
							public void onSucceed() {
								if (fnListener != null) {
								fnListener.onCallback(30001, "pc端登录口令设置成功", null);
								}

								// Re-reads fnParams instead of the locals, so the saved pair
								// matches the request unless the caller changed params in the
								// meantime.
								FNSpecialAdapterYYB.this.pcUsername = fnParams.get("pcUsername");
								FNSpecialAdapterYYB.this.pcVerifyCode = fnParams.get("pcVerifyCode");//保存可行的账号信息，后续用于剔除已经设置的相同口令


							}

							@Override
							public void onFailed(int code, String msg) {
								if (fnListener != null) {
								// The failure code from FNFreePwdLogin is dropped, so the game
								// always sees 30002 with the message.
								fnListener.onCallback(30002, msg, null);
								}

							}
						});
			}
		});
	}

	//设置小助手截图回调，截图时通知游戏并返回已保存的截图
	private void setBbsCaptureListener(final Activity activity, SsjjFNParams params,final SsjjFNListener listener){
		LogUtil.i("调用小助手setBbsCaptureListener接口...");
		// Replaces any earlier capturer. The game is notified before shareBitmap is read, so a
		// bitmap it hands over synchronously through yyb_api_captureImage inside that callback is
		// the one returned; otherwise the previous bitmap, or null, is returned.
		YSDKApi.setScreenCapturer(new IScreenImageCapturer(){
			@Override
			public Bitmap caputureImage() {
				if(listener != null){
					listener.onCallback(0,"onCaputureImage",params);
				}

				LogUtil.i("yyb caputureImage, bitmap is null ? " + (shareBitmap == null));//用于小助手功能截图
				return shareBitmap;
			}
		});
	}

	private void captureImage(Activity activity, SsjjFNParams params, SsjjFNListener listener){
		LogUtil.i("调用小助手captureImage接口...");
		// Null params keep the previous bitmap.
		if (params == null) return;
		try {
			// A non-Bitmap value throws ClassCastException, which is logged, and the previous
			// bitmap stays in place.
			shareBitmap = (Bitmap) params.getObj("yyb_param_captureImage_bitmap");
		} catch (Exception e) {
			LogUtil.e(e.getMessage());
		}
	}

	private void loginQQ(Activity activity, SsjjFNParams fnParams,
			SsjjFNListener fnListener) {
		
		LogUtil.i("fnsdk: loginQQ");
		
		mAdapter.way = FNAdapterYYB.LoginWay.LOGIN_SPECIAL_QQ;

		// Incremented on every special QQ or WeChat login call.
		mAdapter.invokeLoginCount++;

		SsjjFNLogManager.getInstance().logBeforeLogin();
		
		// With an invalid token an explicit QQ login starts; otherwise the adapter's dialog is
		// shown and YSDK auto-login is tried.
		if ( mAdapter.isAccessTokenInvalid ) {

			mAdapter.qqLogin();

		} else {

			mAdapter.showAutoLoginDialog(activity);

			UserApi.getInstance().autoLogin();
		}
	}

	private void loginWeiXin(Activity activity, SsjjFNParams fnParams,
			SsjjFNListener fnListener) {
		
		LogUtil.i("fnsdk: loginWeiXin");
		
		mAdapter.way = FNAdapterYYB.LoginWay.LOGIN_SPECIAL_WEIXIN;

		mAdapter.invokeLoginCount++;

		SsjjFNLogManager.getInstance().logBeforeLogin();
		
		// Same branching as loginQQ, but the explicit path is the WeChat login.
		if ( mAdapter.isAccessTokenInvalid ) {

			mAdapter.weixinLogin();
			
		} else {
			
			mAdapter.showAutoLoginDialog(activity);
			
			UserApi.getInstance().autoLogin();
		}
	}



}
