/*
 * Mutable holder for one patch. PatchLoadTask sets loaderInfo, and a null loaderInfo makes
 * TMSelfUpdateManager fall back to its built-in entry.
 */
package com.tencent.tmselfupdatesdk.patch;

/**
 * 补丁包信息：补丁文件、加载结果，以及补丁入口类给出的SDK版本
 */
public class PatchInfo {
	/* 补丁文件路径 */
	public String filePath;
	/* 优化后的dex输出目录 */
	public String optimizedDirectory;
	/* so文件的路径 */
	public String libraryPath;
	/* 加载后的ClassLoader和入口类 */
	public PatchLoaderInfo loaderInfo;
	public String sdkName;
	public String sdkVersionName;
	public int sdkVersionCode;
	public int buildNo;
	/* 补丁运行中出现过异常 */
	public boolean hasException;
	/* 补丁已被服务器回滚 */
	public boolean rolledBack;
}
