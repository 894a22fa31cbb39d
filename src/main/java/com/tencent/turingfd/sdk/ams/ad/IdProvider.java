/*
 * An ID read from a service on the device: getId answers the cached ID or queries for it, refresh
 * queries again, and getStatus reports the last result code with its timings.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

public interface IdProvider {
    String getId(Context context);

    void refresh(Context context);

    String getStatus(Context context);
}
