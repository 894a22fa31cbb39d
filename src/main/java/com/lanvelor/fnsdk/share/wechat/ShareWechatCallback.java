/*
 * Receives WeChat OpenSDK callbacks and routes share results back to the FNShareListener that
 * started each share. Senders record a SendInfo under the request's transaction id through onSend.
 * handleWeixin lets through only intents that carry WeChat message extras and an FN_TAG
 * transaction, and the API then dispatches to onResp. onResp looks up the record, reports on the
 * UI thread and drops it. init, called from ShareWechat.init, supplies the activity and API and
 * clears stale records.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

public class ShareWechatCallback implements IWXAPIEventHandler {
	/**
	 * Created eagerly, but its fields stay null until init, and onResp needs mActivity to be set.
	 */
	private static ShareWechatCallback mShareWechatCallback = new ShareWechatCallback();
	
	private Activity mActivity;
	private IWXAPI mApi;
	
	static class SendInfo {
		FNShareListener listener;
		FNShareItem item;
		
		@Override
		public String toString() {
			if(item == null) {
				return "item is null";
			}
			
			return item.title;
		}
	}
	
	/**
	 * Pending shares keyed by transaction id; an entry leaves on its matching response or when
	 * init clears the map.
	 */
	private Map<String, SendInfo> mShareMap = new HashMap<String, SendInfo>();  
	private ShareWechatCallback() {
		mActivity = null;
		mApi = null;
	}
	
	public static ShareWechatCallback getInstance() {
		return mShareWechatCallback;
	}
	
	protected void init(Activity mainActivity, IWXAPI api) {
		mActivity = mainActivity;
		mApi = api;
		mShareMap.clear();
	}
	
	/**
	 * Must receive the request whose transaction will come back in the response; a repeated id
	 * overwrites the earlier entry.
	 */
	public void onSend(BaseReq req, SendInfo info) {
		mShareMap.put(req.transaction, info);
	}

	@Override
	public void onReq(BaseReq req) {
		if(req == null)
			return;
		
		Log.i("", "wx onReq, " + req.getType());
		switch (req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// 2: send message to WeChat
		if(resp == null || resp.getType() != SendMessageToWX.TYPE) {
			LogUtil.i("wx onResp not from share -> " + resp);
			return;
		}

		
		int errCode = resp.errCode;
		SendInfo info = mShareMap.get(resp.transaction);
		LogUtil.i("wx onResp " + errCode + " " + info);
		
		if(info == null || info.listener == null) {
			LogUtil.i("not found cb");
		}
		else {
			// The Thread is used only as a Runnable: its run executes on the UI thread and no new
			// thread is started.
			mActivity.runOnUiThread(new Thread() {
				@Override
				public void run() {
					switch(errCode) {
					case BaseResp.ErrCode.ERR_OK://0
						info.listener.onSucceed(info.item);
						break;
					case BaseResp.ErrCode.ERR_COMM://-1
						info.listener.onFail(info.item, "分享失败 ("+errCode+") 一般错误");
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL://-2
						info.listener.onCancel(info.item);
						break;
					case BaseResp.ErrCode.ERR_AUTH_DENIED://-4
						info.listener.onFail(info.item, "微信认证失败");
						break;
					case BaseResp.ErrCode.ERR_UNSUPPORT://-5
						info.listener.onFail(info.item, "分享失败 ("+errCode+") 不支持");
						break;
					default://其他
						info.listener.onFail(info.item, "分享失败 ("+errCode+")");
						break;
					};
				}
			});
		}
		
		// Removed even when there is no listener, so an answered share does not stay in the map.
		if(info != null) 
			mShareMap.remove(resp.transaction);
	}
	
	public boolean handleWeixin(Intent data) {
		if(data == null)
			return false; 
		
		if(mApi == null) {
			return false;
		}
		
		// An intent without the SDK version extra is still accepted if it carries message content;
		// one with neither extra is rejected.
		int version = data.getIntExtra("_mmessage_sdkVersion", -1);
		if(version == -1) {
			if(data.getStringExtra("_mmessage_content") == null) {
				return false;
			}
		}
 
		String transaction = data.getStringExtra("_wxapi_baseresp_transaction");
		if(transaction == null || !transaction.startsWith(ShareWechat.FN_TAG)) {
			LogUtil.i("transaction = " + transaction + ", not fn");
			return false;
		}
		
        return mApi.handleIntent(data, this);
	}
}
