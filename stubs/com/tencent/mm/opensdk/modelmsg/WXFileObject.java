/*
 * Stand-in for the WeChat open SDK's file object (com.tencent.mm.opensdk.modelmsg.WXFileObject).
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXFileObject implements WXMediaMessage.IMediaObject {
    public byte[] fileData;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putByteArray("_wxfileobject_filedata", fileData);
    }
}
