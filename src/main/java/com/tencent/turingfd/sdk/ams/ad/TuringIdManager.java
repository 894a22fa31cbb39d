/*
 * Keeps one process-wide holder of a device-identifier result, serving it from memory or from a
 * DataStore and refreshing it through a native bridge and an HTTPS POST. getDidResult decides by
 * result code and expiry: a failed result triggers a blocking fetch through requestSynchronously,
 * while an expired one is returned as is and a background refresh is queued on the handler as
 * message 2. fetchFromServer chains requestRawData (native request bytes), the HTTP exchange,
 * native decoding and saving to DataStore, turning each failure into a negative error code.
 * handler, dataStore and config must be assigned before any of these calls, because nothing here
 * creates them.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TuringIdManager {

    /**
     * 单例
     */
    public static TuringIdManager instance = new TuringIdManager();
    /**
     * 用于异步请求
     */
    public Handler handler;
    /**
     * 负责read/write SDK的相关数据存储和request相关的历史数据
     */
    public DataStore dataStore;
    /**
     * 用于标识当前状态,保证同一时间只有一个异步请求
     */
    public AtomicReference<Boolean> requesting = new AtomicReference<>(false);
    /**
     * 方便起见SDK的用户Config用一个变量保持
     */
    public RequestConfig config;
    /**
     * 缓存的DidResult数据
     */
    public DidResult cachedResult;
    public boolean loaded = false;

    public static RequestConfig getConfig(TuringIdManager manager) {
        return manager.config;
    }

    public static AtomicReference getRequesting(TuringIdManager manager) {
        return manager.requesting;
    }

    public static TuringIdManager getInstance() {
        return instance;
    }

    /**
     * Returns the cached result, loading it from dataStore on first use, and sorts it into one of
     * three cases: failed (code != 0), expired (current epoch seconds at or past getExpireTime) or
     * valid. Only a valid result returns at once. A failed one is replaced by a blocking fetch,
     * and an expired one is returned stale while a refresh is queued. Example: with expireTime
     * 1000 and a current time of 1000 seconds the result counts as expired, because the check uses
     * >=. Being synchronized, a second caller waits and then sees the replaced cache.
     */
    public final synchronized DidResult getDidResult(Context context) {

        DidResult result = null;
        if (cachedResult == null) {
            // The code below reads result.code with no null check, so load has to return a
            // DidResult.
            cachedResult = dataStore.load(context);
        }
        /* 判断过期情况(优先使用内存数据)*/
        result = cachedResult;
        int state;
        if (result.code != 0) {
            state = 2;/* 无效*/
        } else if (System.currentTimeMillis() / 1000 >= result.getExpireTime()) {
            state = 3;/* 过期*/
        } else {
            state = 1;/* 未过期*/
        }
        if (state == 1) {/* 未过期直接返回*/
            return cachedResult;
        }
        if (state == 2) {/* 无效者,请求获取*/
            // Blocks for up to the timeout computed in requestSynchronously. Its return replaces
            // the cache even when it is itself an error, so the next call tries again.
            cachedResult = requestSynchronously(context, false);
        } else if (state == 3) {/* 过期者,使用缓存，并尝试获取*/
            // Queues a refresh only when none is pending. The handler clears the flag after
            // fetchFromServer returns.
            if (requesting.get() == false) {/* 仅在未请求中才继续请求*/
                /* 尝试强制获取*/
                requesting.set(true);
                // Message 2 runs fetchFromServer with tryForce true on the handler's looper, and
                // only a successful outcome replaces the stale cachedResult.
                handler.sendEmptyMessage(2);
            }
        }
        return cachedResult;
    }

    public static DidResult loadDidResult(TuringIdManager manager, Context context) {
        return manager.getDidResult(context);
    }

    public static DidResult setCachedResult(TuringIdManager manager, DidResult result) {
        manager.cachedResult = result;
        return result;
    }

    /**
     * Posts a FetchTask to the handler, then waits on a private monitor for at most the configured
     * timeout, doubled when ParamUtils.getNetworkType returns 2 (a timeout of 5000 ms becomes
     * 10000 ms). ret starts as error -10004, so if nothing stores a result before the wait ends,
     * the caller gets that code. If this is called on the handler's own looper thread, the posted
     * task cannot run until the wait times out.
     */
    public final DidResult requestSynchronously(final Context context, final boolean tryForce) {
        final Object syncObj = new Object();
        final AtomicReference<DidResult> ret = new AtomicReference<>();
        final AtomicReference<Boolean> expired = new AtomicReference<>();
        expired.set(false);
        //预设error时为超时error
        ret.set(DidResult.error(-10004));
        handler.post(new FetchTask(this, context, tryForce, ret, expired, syncObj));
        synchronized (syncObj) {
            try {
                /**
                 * 根据网络类型选择超时时间
                 */
                int factor = ParamUtils.getNetworkType(context) != 2 ? 1 : 2;
                // A product of 0 makes Object.wait block until notified, with no time limit. An
                // interrupt ends the wait early and is ignored, and ret is returned as it stands.
                syncObj.wait(config.getTimeout() * factor);
            } catch (InterruptedException e) {//如果被中断

            }
        }
        /*标识等待已结束*/
        expired.set(true);
        return ret.get();
    }

    /**
     * Runs on the looper passed in. mContext serves both message types: message 1 re-runs
     * getDidResult and message 2 performs the background refresh.
     */
    class RequestHandler extends Handler {

        public Context mContext;

        public RequestHandler(Looper looper, Context context) {
            super(looper);
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    getDidResult(mContext);
                    break;
                case 2:
                    /* 后台尝试强制访问*/
                    DidResult fresh = fetchFromServer(TuringIdManager.this, mContext, true);
                    synchronized (TuringIdManager.this) {
                        if (fresh.code == 0) {
                            cachedResult = fresh;
                        }
                    }
                    requesting.set(false);
                    break;
            }
        }
    }

    public static DidResult fetchFromServer(TuringIdManager manager, Context context, boolean tryForce) {

        /* 执行request*/
        DidResult didResult = manager.requestRawData(context, 1, tryForce);

        // Errors from building the request, such as -10005, -10006 or codes returned by the native
        // side, pass through unchanged.
        if (didResult.code != 0) {
            return didResult;
        }

        if (didResult.data == null || didResult.data.length == 0) {
            return DidResult.error(-10003);
        }

        // Used only to measure network cost, which is recorded after a successful response.
        long startTime = System.currentTimeMillis();
        byte[] requestData = didResult.data;

        /* 建立连接*/
        HttpSender sender = new HttpSender(context);
        // The value -1057 survives when opening the connection throws IllegalArgumentException,
        // because that catch assigns no code.
        int sendCode = -1057;
        // With CONN_NONE no connection is attempted, and the result becomes -21052 after the
        // offset applied below.
        if (sender.connType == HttpSender.ConnType.CONN_NONE) {
            sendCode = -1052;
        } else {
            try {
                URL url = new URL(HttpSender.serverUrl);
                /* CMWAP网络需经代理连接*/
                sender.connection = sender.connType == HttpSender.ConnType.CONN_CMWAP
                        ? (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(HttpSender.proxyHost, 80))) : (HttpURLConnection) url.openConnection();
                // These 15-second socket timeouts are separate from the config timeout that
                // requestSynchronously waits on.
                sender.connection.setReadTimeout(15000);
                sender.connection.setConnectTimeout(15000);
                sendCode = 0;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                sendCode = -1053;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
                sendCode = -1058;
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                sendCode = -1059;
            } catch (IOException e) {
                e.printStackTrace();
                sendCode = -1056;
            } catch (Exception e) {
                e.printStackTrace();
                sendCode = -1000;
            }
        }

        /* 发送数据*/
        if (sendCode == 0) {
            // Stays false unless the status is 200. The read step checks it again before touching
            // the input stream.
            sender.succeeded = false;
            try {
                int length = requestData.length;
                sender.connection.setDoOutput(true);
                sender.connection.setDoInput(true);
                sender.connection.setUseCaches(false);
                sender.connection.setRequestMethod("POST");
                sender.connection.setRequestProperty("User-Agent", "DeviceClient");
                sender.connection.setRequestProperty("Accept", "*/*");
                sender.connection.setRequestProperty("Accept-Charset", "utf-8");
                sender.connection.setRequestProperty("Content-Type", "application/octet-stream");
                sender.connection.setRequestProperty("Content-length", "" + length);
                try {
                    // The Connection: close header is sent only when SDK_INT is above 13. Any
                    // exception while checking is ignored.
                    if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                        sender.connection.setRequestProperty("Connection", "close");
                    }
                } catch (Exception e) {
                }
                OutputStream outputStream = sender.connection.getOutputStream();
                outputStream.write(requestData);
                outputStream.flush();
                outputStream.close();
                // Status mapping: 200 gives 0, -1 (no valid HTTP response) gives -2000, and any
                // other status s gives -2000 - s, so 404 becomes -2404.
                int responseCode = sender.connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    sender.succeeded = true;
                    sendCode = 0;
                } else if (responseCode == -1) {
                    sendCode = -2000;
                } else {
                    sendCode = -2000 - responseCode;
                }
            } catch (IllegalAccessError e) {
                e.printStackTrace();
                sendCode = -2060;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                sendCode = -2061;
            } catch (ProtocolException e) {
                e.printStackTrace();
                sendCode = -2051;
            } catch (IOException e) {
                e.printStackTrace();
                sendCode = -2056;
            } catch (Exception e) {
                e.printStackTrace();
                sendCode = -2000;
            }
        }

        /* 读取返回数据*/
        NetworkResponse networkResponse;
        if (sendCode != 0) {
            if (sender.connection != null) {
                sender.connection.disconnect();
            }
            // Connect and send errors get a further -20000 offset, so a 404 ends as -22404 and a
            // malformed URL as -21053.
            networkResponse = NetworkResponse.error(sendCode - 20000);
        } else {
            byte[] body = null;
            HttpURLConnection connection = sender.connection;
            // -4000 remains if a non-IO exception happens while reading, because that catch sets
            // no code. The final code is then -24000.
            int readCode = -4000;
            if (connection != null && sender.succeeded) {
                try {
                    InputStream inputStream = connection.getInputStream();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    while (true) {
                        // Copies the body one byte at a time until end of stream.
                        int read = inputStream.read();
                        if (read == -1) {
                            break;
                        }
                        stream.write(read);
                    }
                    body = stream.toByteArray();
                    readCode = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    body = null;
                    readCode = -4056;
                } catch (Exception e) {
                    e.printStackTrace();
                    body = null;
                }
                if (sender.connection != null) {
                    sender.connection.disconnect();
                    sender.connection = null;
                }
            }
            if (readCode != 0) {
                networkResponse = NetworkResponse.error(readCode - 20000);
            } else {
                networkResponse = new NetworkResponse(0, body);
            }
        }

        if (networkResponse.getErrorCode() != 0) {
            return DidResult.error(networkResponse.getErrorCode());
        }

        // Cost is recorded only after a successful response, so failures leave the network-cost
        // history untouched.
        byte networkType = ParamUtils.getNetworkType(context);
        manager.dataStore.recordNetworkCost(context, networkType, System.currentTimeMillis() - startTime);

        int errorCode = -10007;
        SparseArray<Object> output;
        try {
            // Any Throwable from the native decode, including a link error, becomes -10007.
            output = TuringDIDService.aa.b(ParamUtils.newOutputArray(), networkResponse.data);
        } catch (Throwable t) {
            return DidResult.error(errorCode);
        }
        errorCode = ParamUtils.getErrorCode(output);
        if (errorCode != 0) {
            return DidResult.error(errorCode);
        }
        // Key 102 holds a status. If it is missing the result is -30000, and a negative value n
        // gives n - 30000 (-5 becomes -30005). Zero or a positive value continues.
        Integer ret = ParamUtils.getValue(output, 102, Integer.class);
        if (ret == null) {
            return DidResult.error(-30000);
        }

        if (ret.intValue() < 0) {
            return DidResult.error(ret.intValue() - 30000);
        }

        // Missing string fields become empty strings, so null is never passed to the builder
        // setters.
        String deviceId = ParamUtils.getValue(output, 101, String.class);
        if (deviceId == null) {
            deviceId = "";
        }
        String token = ParamUtils.getValue(output, 103, String.class);
        if (token == null) {
            token = "";
        }
        String appId = ParamUtils.getValue(output, 104, String.class);
        if (appId == null) {
            appId = "";
        }
        String ver = ParamUtils.getValue(output, 105, String.class);
        if (ver == null) {
            ver = "";
        }
        String extra = ParamUtils.getValue(output, 106, String.class);
        if (extra == null) {
            extra = "";
        }
        // Expiry is absolute epoch seconds, one hour ahead, which matches the seconds comparison
        // in getDidResult.
        long expireTime = System.currentTimeMillis() / 1000 + 3600;
        // The feature passed to DidResult.create is always 0 here, independent of the 1 that was
        // passed to requestRawData.
        int feature = 0;

        DidResult result = DidResult.create(feature).setToken(token).setExpireTime(expireTime)
                .setDeviceId(deviceId).setAppId(appId).setVersion(ver).setExtra(extra).build();

        // Persisted through dataStore before returning. The in-memory cache is updated by the
        // caller, not here.
        manager.dataStore.save(context, result);

        return result;
    }

    /**
     * Collects identifiers into a string-keyed map, asks the native bridge to build request bytes,
     * records latency and size, and wraps the bytes in a code-0 DidResult. It returns -10005
     * without calling native code when the "301" preference count is 10 or more.
     */
    public final DidResult requestRawData(Context context, int feature, boolean tryForce) {

        long startTime = System.currentTimeMillis();

        boolean invalid = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(DataStore.PREFS, Context.MODE_PRIVATE);
        // Raised by one through ParamUtils.setInt before the native call, and set to 0 only when
        // the native call returns without throwing.
        int count = sharedPreferences.getInt("301", 0);
        if (count >= 10) {
            invalid = true;
        }

        if (invalid) {
            return DidResult.error(-10005);
        }

        SparseArray<Object> params = new SparseArray<>();

        /* 设置credential*/
        String credential;
        // A non-empty cached credential is reused. With no provider registered under providerKey,
        // the cached value is sent as is. Otherwise the provider is asked only while its
        // retryCount is at most 3, and the count is incremented each time, so from a count of 0 it
        // is asked at most four times. When the entry is null or the limit is reached, the cached
        // value stays.
        if (!TextUtils.isEmpty(CredentialProvider.credential)) {
            credential = CredentialProvider.credential;
        } else if (!CredentialProvider.providers.containsKey(CredentialProvider.providerKey)) {
            credential = CredentialProvider.credential;
        } else {
            CredentialProvider.ProviderEntry entry = CredentialProvider.providers.get(CredentialProvider.providerKey);
            if (entry != null) {
                int retryCount = entry.retryCount;
                /* 限制获取credential的次数*/
                if (retryCount <= 3) {
                    entry.retryCount = retryCount + 1;
                    CredentialProvider.credential = entry.provider.getCredential(context);
                }
            }
            credential = CredentialProvider.credential;
        }
        HashMap<String, String> globalIds = new HashMap<>();
        globalIds.put("100", credential);
        globalIds.put("101", config.getAppKey());
        globalIds.put("205", DeviceInfo.getDeviceId(context));
        // dataStore.load is called again here, separately from cachedResult, and its deviceSeed is
        // sent unchanged.
        globalIds.put("207", dataStore.load(context).deviceSeed);
        globalIds.put("209", config.getUserId());
        globalIds.put("210", UserIdCache.buildExtra(context, tryForce));
        globalIds.put("302", dataStore.getAppVersion(context));
        globalIds.put("303", dataStore.getPackageName(context));
        globalIds.put("305", dataStore.getDeviceModel(context));
        globalIds.put("306", DeviceInfo.getOsVersion());
        // Key "1001" is added only for forced requests.
        if (tryForce) {
            globalIds.put("1001", "1");
        }
        ParamUtils.setInt(context, "301", sharedPreferences.getInt("301", 0) + 1);

        /* 设置request*/
        SparseArray<Object> nativeRet;
        try {
            // params stays empty, so all inputs travel in globalIds. Any Throwable gives -10006
            // and skips the counter reset below.
            nativeRet = TuringDIDService.aa.a(params, context, globalIds, feature);
        } catch (Throwable e) {
            return DidResult.error(-10006);
        }
        ParamUtils.setInt(context, "301", 0);

        long now = System.currentTimeMillis();
        // This latency covers the preference reads, the credential lookup and the native call.
        dataStore.recordLatency(context, now - startTime);
        int errorCode = ParamUtils.getErrorCode(nativeRet);
        // Missing request bytes become an empty array, so recordSize receives 0 and
        // fetchFromServer then returns -10003.
        byte[] data = ParamUtils.getValue(nativeRet, 1, byte[].class);
        if (data == null) {
            data = new byte[0];
        }

        dataStore.recordSize(context, data.length);
        config.onResponse();
        // On error the bytes are dropped, and only a code of 0 carries data.
        return errorCode == 0 ? new DidResult(0, data) : DidResult.error(errorCode);
    }

}
