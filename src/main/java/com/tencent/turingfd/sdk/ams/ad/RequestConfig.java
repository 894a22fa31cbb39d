/*
 * What TuringIdManager reads from the caller's settings: the context, the request type, the wait
 * for a blocking fetch, the ids sent with each request, and a hook run after each request is built.
 * TuringDIDConfig is the implementation the game hands to TuringDIDService.init.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

public interface RequestConfig {
    Context getContext();

    int getRequestType();

    /** Milliseconds a blocking fetch waits, doubled on the slow network type; 0 waits without limit. */
    int getTimeout();

    String getAppKey();

    String getUserId();

    void onResponse();
}
