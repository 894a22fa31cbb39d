/*
 * A download task as its listeners see it: each callback passes the task it is about.
 */
package com.tencent.hlyyb.downloader;

public class DownloaderTask {
}
