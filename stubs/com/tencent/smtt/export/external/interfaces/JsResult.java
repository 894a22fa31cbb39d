/*
 * Stand-in for the web view SDK's answer to a JS dialog (outside code, not in this project):
 * confirm hands on to android.webkit's JsResult.
 */
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void confirm();
}
