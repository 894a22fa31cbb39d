/*
 * Hears the errors of inflate and deflate tasks: onError with a code and message from inside a
 * task's run, onInflateError and onDeflateError with a code handed to the task's reportError.
 */
package com.tencent.yybsdk.apkpatch.task;

public interface TaskListener
{
  void onError(int code, String message);
  
  void onInflateError(int code);
  
  void onDeflateError(int code);
}
