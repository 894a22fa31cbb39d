/*
 * Stand-in for the assistant library's protocol engine (outside code): sendRequest POSTs the packed
 * request to the hot-patch server (the setting serverUrl; server.HotPatchServer in the tests) on the
 * caller's thread and hands onFinished the answer, or errorCode -1 (no connection) or the HTTP
 * status.
 */
package com.tencent.tmassistantbase.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseEngine {
    public static String serverUrl = "http://hotpatch.example/hotsdk";

    protected void sendRequest(byte[] request) {
        byte[] response = null;
        int errorCode = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            if (status == 200) {
                try (InputStream in = connection.getInputStream()) {
                    response = in.readAllBytes();
                }
            } else {
                errorCode = status;
            }
        } catch (IOException e) {
            errorCode = -1;
        }
        onFinished(request, response, errorCode);
    }

    protected abstract void onFinished(byte[] request, byte[] response, int errorCode);
}
