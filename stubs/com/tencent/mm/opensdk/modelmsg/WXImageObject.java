/*
 * Stand-in for the WeChat open SDK's image object (com.tencent.mm.opensdk.modelmsg.WXImageObject):
 * an image path (a file or a URL) or the image bytes.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;
    public byte[] imageData;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wximageobject_imagepath", imagePath);
        bundle.putByteArray("_wximageobject_imagedata", imageData);
    }
}
