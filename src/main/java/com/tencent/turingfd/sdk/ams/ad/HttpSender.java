/*
 * One HTTP exchange with the device-ID server, which fetchFromServer drives: the connection type
 * read from the active network (none, a CMWAP access point that needs the proxy, or direct), the
 * connection and whether it answered 200. serverUrl is the server's address, a setting so that runs
 * and tests can point it at this machine.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;

public class HttpSender {
    public enum ConnType { CONN_NONE, CONN_CMWAP, CONN_DIRECT }

    public static String serverUrl = "https://device-id.example?mc=2";
    /** The CMWAP access point's proxy, taken from the system's proxy setting. */
    public static String proxyHost;

    public final ConnType connType;
    public HttpURLConnection connection;
    public boolean succeeded;

    public HttpSender(Context context) {
        ConnType type = ConnType.CONN_NONE;
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                type = info.getType() == ConnectivityManager.TYPE_MOBILE && "cmwap".equalsIgnoreCase(info.getExtraInfo())
                        ? ConnType.CONN_CMWAP : ConnType.CONN_DIRECT;
            }
        } catch (Exception e) {
        }
        connType = type;
        if (type == ConnType.CONN_CMWAP) {
            proxyHost = System.getProperty("http.proxyHost");
        }
    }
}
