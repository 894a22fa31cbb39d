package com.lanvelor.fnsdk.share.tencent;

import android.app.Activity;
import android.content.Intent;

/**
 * A share SDK's life: init with the app id, the results its app sends back, and unregister.
 */
public interface IShareManager {
    void init(Activity context, String appId);

    void unregister();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onHandleIntent(Intent intent);
}
