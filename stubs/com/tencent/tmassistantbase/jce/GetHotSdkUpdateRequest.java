/*
 * Stand-in for the hot-patch request body (outside code): the SDK it asks for travels in the
 * request head (Request.head.sdkInfo), so the body holds nothing.
 */
package com.tencent.tmassistantbase.jce;

import com.qq.taf.jce.JceStruct;

public class GetHotSdkUpdateRequest extends JceStruct {
}
