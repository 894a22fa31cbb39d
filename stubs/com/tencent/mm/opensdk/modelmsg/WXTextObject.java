/*
 * Stand-in for the WeChat open SDK's text object (com.tencent.mm.opensdk.modelmsg.WXTextObject).
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxtextobject_text", text);
    }
}
