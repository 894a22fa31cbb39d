/*
 * What getTuringDID answers: 0 or a negative error code, the device ID with its token and expiry
 * (epoch seconds), and for request type 2 the raw request bytes.
 */
package com.tencent.turingfd.sdk.ams.ad;

public interface ITuringDID {
    int getErrorCode();

    String getDeviceId();

    String getToken();

    long getExpireTime();

    byte[] getRawData();
}
