/*
 * Stand-in for the WeChat open SDK's app data object (com.tencent.mm.opensdk.modelmsg.WXAppExtendObject).
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxappextendobject_extinfo", extInfo);
    }
}
