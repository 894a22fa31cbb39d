/*
 * Outcome of the HTTP exchange in fetchFromServer: error code 0 with the answer's body, or a
 * negative error code.
 */
package com.tencent.turingfd.sdk.ams.ad;

public class NetworkResponse {
    public final int errorCode;
    public final byte[] data;

    public NetworkResponse(int errorCode, byte[] data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public static NetworkResponse error(int errorCode) {
        return new NetworkResponse(errorCode, null);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
