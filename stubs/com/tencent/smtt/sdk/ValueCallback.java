/*
 * Stand-in for the web view SDK's value callback (outside code, not in this project), as
 * android.webkit's ValueCallback.
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
