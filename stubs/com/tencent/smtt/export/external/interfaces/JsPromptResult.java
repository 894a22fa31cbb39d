/*
 * Stand-in for the X5 web engine's answer to a JS prompt (outside code, not in this project):
 * confirm hands on to android.webkit's JsPromptResult.
 */
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
}
