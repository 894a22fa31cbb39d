/*
 * Stand-in for the download service's task record (outside code): where the download is saved.
 */
package com.tencent.tmassistantbase.aidl;

public class TMAssistantDownloadTaskInfo {
    public String mSavePath;
}
