/*
 * ITuringDID over a DidResult.
 */
package com.tencent.turingfd.sdk.ams.ad;

/**
 * Reads every value from the wrapped DidResult at call time rather than copying anything in the
 * constructor.
 */
public class TuringDID implements ITuringDID {
    private final DidResult result;

    public TuringDID(DidResult result) {
        this.result = result;
    }

    @Override
    public int getErrorCode() {
        return result.code;
    }

    @Override
    public String getDeviceId() {
        return result.deviceId;
    }

    @Override
    public String getToken() {
        return result.token;
    }

    @Override
    public long getExpireTime() {
        // The expiry comes through a DidResult method, unlike the other getters, which read its
        // fields directly.
        return result.getExpireTime();
    }

    @Override
    public byte[] getRawData() {
        return result.data;
    }
}
