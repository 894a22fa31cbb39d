/*
 * Stand-in for the WeChat open SDK's web page object (com.tencent.mm.opensdk.modelmsg.WXWebpageObject).
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxwebpageobject_webpageurl", webpageUrl);
    }
}
