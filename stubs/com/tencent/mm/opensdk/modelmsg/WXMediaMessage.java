/*
 * Stand-in for the WeChat open SDK's message (com.tencent.mm.opensdk.modelmsg.WXMediaMessage):
 * title, description, thumbnail, the app's extra info (messageExt) and one media object, written
 * to the request's extras.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {
    public interface IMediaObject {
        void serialize(Bundle bundle);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public String messageExt;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    void toBundle(Bundle bundle) {
        bundle.putString("_wxobject_title", title);
        bundle.putString("_wxobject_description", description);
        bundle.putByteArray("_wxobject_thumbdata", thumbData);
        bundle.putString("_wxobject_message_ext", messageExt);
        if (mediaObject != null) {
            bundle.putString("_wxobject_identifier", mediaObject.getClass().getSimpleName());
            mediaObject.serialize(bundle);
        }
    }
}
