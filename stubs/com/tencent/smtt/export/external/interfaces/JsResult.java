/*
 * Stand-in for the X5 web engine's answer to a JS dialog (outside code, not in this project):
 * confirm hands on to android.webkit's JsResult.
 */
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void confirm();
}
