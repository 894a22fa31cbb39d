/*
 * Stand-in for the web view SDK's console message (outside code, not in this project): the
 * message text of android.webkit's console message, handed on by com.tencent.smtt.sdk.WebView.
 */
package com.tencent.smtt.export.external.interfaces;

public interface ConsoleMessage {
    String message();
}
