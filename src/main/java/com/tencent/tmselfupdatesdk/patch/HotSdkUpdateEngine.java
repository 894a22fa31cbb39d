/*
 * Sends a hot-SDK update query for the currently loaded patch and turns the server's reply into
 * callbacks. requestUpdate builds the request header from the given PatchInfo, packs it with
 * JceProtocol and hands the bytes to sendRequest. The reply comes back through the onFinished
 * override, which unpacks the outer Response and then its body. It then reports either
 * onRequestSucceed or onRequestFailed on the callback set by setCallback; with no callback set,
 * results are only logged.
 */
package com.tencent.tmselfupdatesdk.patch;

import com.qq.taf.jce.JceStruct;
import com.tencent.tmassistantbase.jce.GetHotSdkUpdateRequest;
import com.tencent.tmassistantbase.jce.GetHotSdkUpdateResponse;
import com.tencent.tmassistantbase.jce.Request;
import com.tencent.tmassistantbase.jce.Response;
import com.tencent.tmassistantbase.network.BaseEngine;
import com.tencent.tmassistantbase.util.Logger;

public class HotSdkUpdateEngine extends BaseEngine {
	
	private UpdateCallback callback;
	
	public void setCallback(UpdateCallback callback) {
		this.callback = callback;
	}
	
	public void requestUpdate(PatchInfo patchInfo) {
		GetHotSdkUpdateRequest req = new GetHotSdkUpdateRequest();
		Request request = com.tencent.tmassistantbase.common.JceProtocol.buildRequest(req);
		// A missing, failed or rolled-back patch is not reported; the request then carries the
		// built-in SDK identity, the same version code 3010 and build 33 that PatchManager logs
		// when no patch is in use.
		if (patchInfo != null && !patchInfo.hasException && !patchInfo.rolledBack) {
			request.head.sdkInfo.name = patchInfo.sdkName;
			request.head.sdkInfo.versionName = patchInfo.sdkVersionName;
			request.head.sdkInfo.versionCode = patchInfo.sdkVersionCode;
			request.head.sdkInfo.builderNum = String.valueOf(patchInfo.buildNo);
		}
		else {
			request.head.sdkInfo.name = "selfUpdate";
			request.head.sdkInfo.versionName = "3.0.1";
			request.head.sdkInfo.versionCode = 3010;
			request.head.sdkInfo.builderNum = "33";
		}

		Logger.debug("GetHotSdkUpdate", "发送更新请求：\n" +
				"name:" + request.head.sdkInfo.name + "\n" + 
				"versionName:" + request.head.sdkInfo.versionName + "\n" +
				"versionCode:" + request.head.sdkInfo.versionCode + "\n" +
				"buildNum:" + request.head.sdkInfo.builderNum);
		
		byte[] requestBytes = com.tencent.tmassistantbase.common.JceProtocol.packRequest(request);
		this.sendRequest(requestBytes);
	}

	@Override
	protected void onFinished(byte[] request, byte[] response, int errorCode) {
		Response jceRes = null;
		JceStruct jceStruct = null;
		Logger.debug("GetHotSdkUpdate", "GetHotSdkUpdateEngine onFinish enter. errorCode=" + errorCode);
		// A transport failure passes the engine's own error code on; a null response with code 0
		// is reported as 0.
		if (response == null || errorCode != 0) {
			Logger.error("GetHotSdkUpdate", "onFinished errorCode = " + errorCode + " response = " + response);
			if (callback != null) {
				callback.onRequestFailed(errorCode);
			}
			return;
		}
		jceRes = com.tencent.tmassistantbase.common.JceProtocol.unpackResponse(response);
		if (jceRes == null || jceRes.body == null) {
			if (callback != null) {
				// -10087 marks an outer envelope that could not be unpacked or has no body; -10086
				// below marks a body that is not a GetHotSdkUpdateResponse.
				callback.onRequestFailed(-10087);
			}
			Logger.error("GetHotSdkUpdate", "GetHotSdkUpdateEngine. unpackPackage error! jceResp is null!");
			return;
		}
		Logger.debug("GetHotSdkUpdate", "jceResp.body.length=" + jceRes.body.length);
		jceStruct = com.tencent.tmassistantbase.common.JceProtocol.unpackBody(jceRes.body, GetHotSdkUpdateResponse.class);
		if (jceStruct == null || !(jceStruct instanceof GetHotSdkUpdateResponse)) {
			Logger.error("GetHotSdkUpdate", "GetHotSdkUpdateEngine. unpageageJceResponse error! jceResponse is null!");
			if (callback != null) {
				callback.onRequestFailed(-10086);
			}
			return;
	    }
		if (callback != null) {
			callback.onRequestSucceed((GetHotSdkUpdateResponse) jceStruct);
		}
	}

}
