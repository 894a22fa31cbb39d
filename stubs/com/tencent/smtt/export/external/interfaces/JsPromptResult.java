/*
 * Stand-in for the web view SDK's answer to a JS prompt (outside code, not in this project):
 * confirm hands on to android.webkit's JsPromptResult.
 */
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
}
