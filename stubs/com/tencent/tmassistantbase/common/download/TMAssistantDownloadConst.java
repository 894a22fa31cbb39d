/*
 * Stand-in for the download service's parameter names (outside code): the keys of a download
 * task's Bundle.
 */
package com.tencent.tmassistantbase.common.download;

public class TMAssistantDownloadConst {
    public static final String PARAM_DOWNLOADTYPE = "downloadType";
    public static final String PARAM_TASK_PACKNAME = "packageName";
    public static final String PARAM_CHANNELID = "channelId";
    public static final String PARAM_VIA = "via";
}
