/*
 * Sends the PC free-login request on a new background thread, so request returns at once. The
 * worker builds a URL-encoded form and posts it to serverUrl. It then reads code and msg from the
 * JSON answer. Any exception along the way, including network errors, an error HTTP status or a
 * missing "code", becomes code -1 with the exception message. The result is then handed to the
 * listener through the main looper.
 */
package com.lanvelor.fnsdk.platform;

import android.os.Handler;
import android.os.Looper;

import com.lanvelor.fnsdk.core.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * PC端免密登录：把PC端登录账号和验证码（及角色信息）发到FN服务器。
 * 请求为表单POST，回应为 {"code":0,"msg":"..."}，code 为0表示设置成功。
 * 结果在主线程回调。
 */
public class FNFreePwdLogin {

    /** FN服务器的设置地址；测试时指向本机 */
    public static String serverUrl = "https://pc-login.example/free_pwd/set";

    private static final FNFreePwdLogin instance = new FNFreePwdLogin();

    public interface FNFreePwdLoginListener {
        void onSucceed();

        void onFailed(int code, String msg);
    }

    public static FNFreePwdLogin getInstance() {
        return instance;
    }

    /**
     * The listener is called without a null check, so it must not be null. A null argument is sent
     * as an empty value.
     */
    public void request(final String uid, final String name, final String pcUsername, final String pcVerifyCode,
                        final String roleid, final String rolename, final String serverid, final String deviceType,
                        final FNFreePwdLoginListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                int code;
                String msg;
                try {
                    String body = "uid=" + enc(uid) + "&name=" + enc(name) + "&pcUsername=" + enc(pcUsername)
                            + "&pcVerifyCode=" + enc(pcVerifyCode) + "&roleid=" + enc(roleid) + "&rolename=" + enc(rolename)
                            + "&serverid=" + enc(serverid) + "&deviceType=" + enc(deviceType);
                    JSONObject answer = new JSONObject(post(body));
                    // getInt throws when "code" is missing or not a number, and that case ends in
                    // the catch block as -1.
                    code = answer.getInt("code");
                    msg = answer.optString("msg");
                } catch (Exception e) {
                    LogUtil.e("free pwd login request: " + e);
                    code = -1;
                    msg = "网络错误：" + e.getMessage();
                }
                // These copies are final so the Runnable can capture them. Only the code decides
                // which callback runs: 0 calls onSucceed, any other value calls onFailed.
                final int resultCode = code;
                final String resultMsg = msg;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == 0) {
                            listener.onSucceed();
                        } else {
                            listener.onFailed(resultCode, resultMsg);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Connecting and reading each time out after 10 s. For an error HTTP status, getInputStream
     * throws, so the caller reports -1 rather than reading an error body.
     */
    private static String post(String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until read returns -1 at the end of the stream, collecting the raw bytes
            // before decoding them as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            return data.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Null becomes an empty value. For example, "a b&c" becomes "a+b%26c", so values cannot break
     * the form's & and = separators.
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
