/*
 * A device-ID result: code 0 or a negative error code; data, the request bytes of a raw request;
 * the fields the server answers, with an expiry in epoch seconds; and deviceSeed, the install's
 * seed that DataStore.load attaches.
 */
package com.tencent.turingfd.sdk.ams.ad;

public class DidResult {
    public final int code;
    public final byte[] data;
    public int feature;
    public long expireTime;
    public String deviceId = "";
    public String token = "";
    public String appId = "";
    public String version = "";
    public String extra = "";
    public String deviceSeed = "";

    public DidResult(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public static DidResult error(int code) {
        return new DidResult(code, null);
    }

    public static Builder create(int feature) {
        return new Builder(feature);
    }

    public static class Builder {
        private final DidResult result = new DidResult(0, null);

        Builder(int feature) {
            result.feature = feature;
        }

        public Builder setToken(String token) {
            result.token = token;
            return this;
        }

        public Builder setExpireTime(long expireTime) {
            result.expireTime = expireTime;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            result.deviceId = deviceId;
            return this;
        }

        public Builder setAppId(String appId) {
            result.appId = appId;
            return this;
        }

        public Builder setVersion(String version) {
            result.version = version;
            return this;
        }

        public Builder setExtra(String extra) {
            result.extra = extra;
            return this;
        }

        public DidResult build() {
            return result;
        }
    }
}
