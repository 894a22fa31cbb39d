/*
 * Pairs a patch's class loader with the entry class that reInit instantiates reflectively.
 */
package com.tencent.tmselfupdatesdk.patch;

/**
 * 补丁包加载后的ClassLoader和入口类
 */
public class PatchLoaderInfo {
	public ClassLoader classLoader;
	public Class entryClass;
}
