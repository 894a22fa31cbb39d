package com.tencent.tmselfupdatesdk.patch;

import com.tencent.tmassistantbase.jce.GetHotSdkUpdateResponse;

/**
 * 拉取补丁包信息的结果回调
 */
public interface UpdateCallback {
	/* 请求失败，errorCode 为网络或解包的错误码 */
	void onRequestFailed(int errorCode);

	/* 请求成功，resp 为服务器的响应 */
	void onRequestSucceed(GetHotSdkUpdateResponse resp);
}
