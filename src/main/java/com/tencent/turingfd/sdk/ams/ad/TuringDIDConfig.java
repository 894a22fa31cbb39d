/*
 * Settings a game hands to TuringDIDService.init. Request type 1 preloads at init and saves each
 * answer again, type 2 answers the request bytes themselves, any other type the device ID. The
 * native library loads unless setLoadLibrary(false). onResponse runs after each request is built;
 * it does nothing here, and a game may override it.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

public class TuringDIDConfig implements RequestConfig {
    private final Context context;
    private final String appKey;
    private String userId = "";
    private int requestType = 0;
    private int timeout = 5000;
    private boolean loadLibrary = true;

    public TuringDIDConfig(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    public TuringDIDConfig setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public TuringDIDConfig setRequestType(int requestType) {
        this.requestType = requestType;
        return this;
    }

    public TuringDIDConfig setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public TuringDIDConfig setLoadLibrary(boolean loadLibrary) {
        this.loadLibrary = loadLibrary;
        return this;
    }

    public boolean shouldLoadLibrary() {
        return loadLibrary;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getRequestType() {
        return requestType;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void onResponse() {
    }
}
