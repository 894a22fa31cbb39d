/*
 * Decides whether a downloaded dex patch stands in for the built-in self-update SDK, and keeps
 * that decision across runs. getPatchInfo is the entry point: it stores the Context that every
 * preference and path helper needs, loads the local patch when none is loaded yet, drops a patch
 * flagged as failed or rolled back, and may start a background refresh. Loading checks the file's
 * MD5 against the value kept under key_patch_md5 and reads the patch's identity through
 * reflection. Refreshing counts today's requests and asks HotSdkUpdateEngine, whose reply goes to
 * PatchCallback. Patch versions that failed are kept as a pipe-separated list in SettingsStore.
 */
package com.tencent.tmselfupdatesdk.patch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tmassistantbase.common.download.ITMAssistantDownloadClientListener;
import com.tencent.tmassistantbase.jce.GetHotSdkUpdateResponse;
import com.tencent.tmassistantbase.net.NetworkUtil;
import com.tencent.tmassistantbase.util.FileUtil;
import com.tencent.tmassistantbase.util.Logger;
import com.tencent.tmselfupdatesdk.entry.TMSelfUpdateManagerImpl;
import com.tencent.tmselfupdatesdk.util.Reflection;
import com.tencent.tmselfupdatesdk.util.StatReporter;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 补丁包加载的入口类
 */
public class PatchManager {
	/**
	 * Null until getPatchInfo runs; every SharedPreferences and path helper dereferences it, so
	 * none of them may be called before that.
	 */
	Context context;
	/* 补丁包是否在加载中 */
	volatile boolean loading = false;
	/* 补丁包最多拉取次数, 只对外网版本有限制，内网版不限制 */
	private static final int maxDailyRequests = (com.tencent.tmassistantbase.common.GlobalConfig.isDebug) ? 100000 : 3;
	/* 补丁管理器入口类 */
	private static final String managerClassName = TMSelfUpdateManagerImpl.class.getName();
	/* SDK引擎，用于拉取更新 */
	private HotSdkUpdateEngine engine;
	/* 拉取更新后的回调对象 */
	private UpdateCallback callback = new PatchCallback(this);
	/* 下载的监听器 */
	ITMAssistantDownloadClientListener downloadListener = new PatchDownloadListener(this);
	/* 拉取更新时的服务器响应 */
	GetHotSdkUpdateResponse response;
	/* 保存当前补丁包信息，和本地加载的Class对象 */
	PatchInfo patchInfo;
	/* 单例实例 */
	private static PatchManager instance;
	/** 时间格式化 */
	public static ThreadLocal dateFormat = new DateFormatThreadLocal();
	/* 补丁包地址 */
	private String patchUrl = "http://downloads.example/sdk/patch.zip";

	private PatchManager() {}

	/**
	 * Lazily created under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized PatchManager getInstance() {
		if (null == instance) {
			instance = new PatchManager();
		}
		return instance;
	}

	/**
	 * 加载本地的补丁包文件，构建插件入口。
	 */
	PatchLoaderInfo loadPatch(Context context, PatchInfo patchInfo) {
		long startTime = System.currentTimeMillis();
		Logger.debug("PatchManager", "loadPatch start.. context=" + context + ". patchInfo=" + patchInfo);
		// The patch loader's parent is the host loader's parent, so the host's own classes are not
		// found through delegation and loadClass below returns the patch's copy of
		// TMSelfUpdateManagerImpl.
		ClassLoader parentClassLoader = context.getApplicationContext().getClassLoader();
		
		try {
			File optFile = new File(patchInfo.optimizedDirectory);
			if (!(optFile.exists() && optFile.isDirectory())) {
				// The optimized-dex directory must exist before DexClassLoader writes into it.
				optFile.mkdirs();
			}
			PatchLoaderInfo patchLoaderInfo = new PatchLoaderInfo();
			patchLoaderInfo.classLoader = new DexClassLoader(
					patchInfo.filePath, 	  	// 补丁文件路径
					patchInfo.optimizedDirectory, 	// 优化后的dex输出目录
					patchInfo.libraryPath,    	// so文件的路径
					parentClassLoader.getParent());	// 宿主ClassLoader的父加载器
			patchLoaderInfo.entryClass = patchLoaderInfo.classLoader.loadClass(managerClassName);
			Logger.debug("PatchManager", "patchLoaderInfo.entryClass=" + patchLoaderInfo.entryClass);
			// 获取补丁版本号，用于和服务器请求
			Logger.debug("PatchManager", "patchLoaderInfo.entryClass.getInstance=" + Reflection.forClass(patchLoaderInfo.entryClass).call("getInstance").getTarget());
			// Each value comes from a getter called on the object returned by the patch class's
			// getInstance; a null Integer throws on unboxing and lands in the catch below.
			patchInfo.sdkName = (String) Reflection.forClass(patchLoaderInfo.entryClass).call("getInstance").call("getSDKName").getTarget();
			patchInfo.sdkVersionName = (String) Reflection.forClass(patchLoaderInfo.entryClass).call("getInstance").call("getSDKVersionName").getTarget();
			patchInfo.sdkVersionCode = (Integer) Reflection.forClass(patchLoaderInfo.entryClass).call("getInstance").call("getSDKVersionCode").getTarget();
			patchInfo.buildNo = (Integer) Reflection.forClass(patchLoaderInfo.entryClass).call("getInstance").call("getSDKBuildNo").getTarget();
			
			Log.e("PatchManager", "loadPatch success.. context=" + context + ". cost time:" + (System.currentTimeMillis() - startTime) + "ms. patchInfo=" + patchInfo);
			StatReporter.report("loadPatchSuccess", true, versionKey(patchInfo.sdkVersionCode, patchInfo.buildNo));
			return patchLoaderInfo;
		}
		catch (Throwable e) {
			Log.e("PatchManager", "loadPatch exception.. context=" + context + ". patchInfo=" + patchInfo);
			// Any failure deletes the patch file so the next getPatchInfo does not retry it, and
			// the caller gets null.
			com.tencent.yybsdk.apkpatch.util.FileUtil.delete(patchInfo.filePath);
			StatReporter.report("loadPatchException", true, versionKey(patchInfo.sdkVersionCode, patchInfo.buildNo));
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 标记当前版本出现异常，以后不允许在这个版本上执行插件。内部状态，不对外界暴露。
	 * 
	 * @param sdkVersionCode SDK版本号
	 * @param buildNo        构建序号
	 */
	private void markVersionException(int sdkVersionCode, int buildNo) {
		List<String> list = getExceptionVersions();
		String key = versionKey(sdkVersionCode, buildNo);
		// Appends only a key not yet recorded; e.g. stored "3020-5" plus key 3021-2 becomes
		// "3020-5|3021-2", and an empty setting stores the key alone with no leading pipe.
		if (!list.contains(key)) {
			String exceptionHotSdkVersions = com.tencent.tmassistantbase.common.SettingsStore.getInstance().getString("key_exception_hot_sdk_versions", "");
			if (!TextUtils.isEmpty(exceptionHotSdkVersions)) {
				exceptionHotSdkVersions += "|" + key;
				com.tencent.tmassistantbase.common.SettingsStore.getInstance().putString("key_exception_hot_sdk_versions", exceptionHotSdkVersions);
			}
			else {
				com.tencent.tmassistantbase.common.SettingsStore.getInstance().putString("key_exception_hot_sdk_versions", key);
			}
			
			StatReporter.report("runPatchException", true, key);
		}
	}
	
	/**
	 * 保存长整型到 SharedPreference
	 */
	void saveLong(final String key, final long value) {
		SharedPreferences sp = context.getSharedPreferences("TMSDKPrefer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		// commit writes synchronously, so a following read sees the value.
		editor.commit();
	}

	/**
	 * 保存整型数据到 SharedPreferences
	 */
	private void saveInt(final String key, final int value) {
		SharedPreferences sp = context.getSharedPreferences("TMSDKPrefer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * 保存字符串数据到 SharedPreferences
	 */
	void saveString(final String key, final String value) {
		SharedPreferences sp = context.getSharedPreferences("TMSDKPrefer", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * 读取 SharedPreferences 中的整型数据
	 * @param key 键名
	 * @param defaultValue 默认值
	 * @return 对应的值
	 */
	private int getIntPref(final String key, int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("TMSDKPrefer", Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}

	/**
	 * 读取 SharedPreferences 中的长整型数据
	 * @param key 键名
	 * @param defaultValue 默认值
	 * @return 对应的值
	 */
	private long getLongPref(final String key, long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("TMSDKPrefer", Context.MODE_PRIVATE);
		return sp.getLong(key, defaultValue);
	}
	
	/**
	 * 加载本地存在的补丁包，注意本方法会进行耗时操作，建议在调用方把该操作放在子线程中。 
	 */
	final PatchInfo loadPatchFromFile(Context context) {
		Logger.debug("PatchManager", "loadPatchFromFile..");
		// The check and set of loading happen under the lock, so only one load runs at a time and
		// a second caller gets null at once instead of waiting.
		synchronized (this) {
			if (loading) {
				Logger.error("PatchManager", "更新包已在加载中.. 暂时返回null");
				return null;
			}
			else {
				loading = true;
			}
		}
		
		PatchInfo patchInfo = new PatchInfo();
		patchInfo.filePath = getPatchFilePath();
		String localMD5 = FileUtil.getFileMd5(patchInfo.filePath);
		
		// The comparison with this stored value ignores case, and any mismatch deletes the local
		// file, clears loading and returns null.
		String serverMD5 = getStringPref("key_patch_md5", "");
		
		Logger.debug("PatchManager", "localMD5=" + localMD5 + "\nserverMd5=" + serverMD5);
		
		// 校验本地包与服务器下发的MD5
		if (!serverMD5.equalsIgnoreCase(localMD5)) {
			Logger.error("PatchManager", "更新包MD5与服务器下发的MD5不匹配，删除本地包，返回空.");
			com.tencent.yybsdk.apkpatch.util.FileUtil.delete(patchInfo.filePath);
			loading = false;
			StatReporter.report("loadPatchFailWrongMd5", true, new String[] { localMD5, serverMD5 });
			return null;
		}
		patchInfo.optimizedDirectory = context.getDir("tmsdkpatch", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "oat";
		// 主线程阻塞式加载插件会有性能问题
		if (Looper.getMainLooper() != Looper.myLooper()) {
			patchInfo.loaderInfo = loadPatch(context, patchInfo);
			if (patchInfo.loaderInfo != null) {
				this.patchInfo = patchInfo;
				loading = false;
				Logger.debug("PatchManager", "loadPatchFromFile. succeed! mPatchInfo=" + this.patchInfo);
				return this.patchInfo;
			}
			else {
				loading = false;
				return null;
			}
		}
		else {
			Logger.debug("PatchManager", "current is main thread. load patch in a new thread..");
			new Thread(new PatchLoadTask(this, patchInfo, context)).start();
			return null;
		}
	}

	/**
	 * 获取字符串类型数据
	 * @param key 键值
	 * @param defaultValue 默认值
	 * @return 对应值
	 */
	private String getStringPref(final String key, final String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("TMSDKPrefer", Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}

	/**
	 * 拉取最新的更新包信息，并记录当天的请求次数
	 */
	final void refreshPatchFromNetwork(Context context) {
		Logger.debug("PatchManager", "refreshPatchFromNetwork. 拉取更新包信息..");

		// Counts requests per day; e.g. a stored day equal to today with count 2 saves 3, while a
		// new day saves today's date and restarts the count at 1.
		String lastRequestDay = this.getStringPref("key_last_request_patch_day", "");
		boolean isSaveRequestTimes = lastRequestDay.equals(getToday());
		if (!isSaveRequestTimes) {
			this.saveString("key_last_request_patch_day", getToday());
		}

		int requestTimes = 1;
		if (isSaveRequestTimes) {
			requestTimes += this.getIntPref("key_today_request_patch_times", 0);
		}
		this.saveInt("key_today_request_patch_times", requestTimes);

		// The engine is created once and keeps the callback; passing the current patchInfo lets
		// the request report the loaded patch or, when none is usable, the built-in identity.
		if (engine == null) {
			engine = new HotSdkUpdateEngine();
			engine.setCallback(callback);
		}
		engine.requestUpdate(patchInfo);
	}

	public static String getToday() {
		Date date = new Date();
		// SimpleDateFormat is not thread-safe, so each thread takes its own instance from the
		// ThreadLocal; the raw ThreadLocal needs the cast.
		SimpleDateFormat simpleDateFormat = (SimpleDateFormat) dateFormat.get();
		return simpleDateFormat.format(date);
	}

	private boolean patchFileExists() {
		return new File(getPatchFilePath()).exists();
	}

	/**
	 * 是否可以请求补丁包信息
	 * @return true表示可以请求，否则不请求
	 */
	private boolean shouldRequestPatch() {
		if (!NetworkUtil.isNetworkActive()) {
			Logger.error("PatchManager", "不满足拉取更新条件，没有网络.");
			return false;
		}

		String lastRequestPatchDay = getStringPref("key_last_request_patch_day", "");
		// A new day allows a request regardless of the stored count or success time.
		if (!lastRequestPatchDay.equals(getToday())) {
			return true;
		}

		String msg;
		int todayRequestTimes = getIntPref("key_today_request_patch_times", 0);
		// A default of 0 puts the last success far in the past, so the ten-minute gap never blocks
		// a device that has not succeeded yet.
		final long lastSuccessRequestPatchTime = getLongPref("key_last_request_patch_success_time", 0l);
		
		// 如果两次请求时间间隔小于10分钟，不请求
		if (System.currentTimeMillis() - lastSuccessRequestPatchTime <= 10 * 60 * 1000l) {
			msg = "不满足拉取更新条件，距离上一次拉取成功间隔不到：10分钟. 当前时间间隔：" + ((System.currentTimeMillis() - lastSuccessRequestPatchTime) / 1000l / 60l) + "分钟";
			// Both this branch and the daily cap end in false; in debug mode they only fall
			// through to log msg first. E.g. a success at 11:55 checked at 12:00 gives 5 minutes,
			// inside the 10-minute gap.
			if (!com.tencent.tmassistantbase.common.GlobalConfig.isDebug) {
				return false;
			}
		}
		else if (todayRequestTimes >= maxDailyRequests) {
			msg = "不满足拉取更新条件，当天已拉取次数：" + todayRequestTimes + ". 当天最大可拉取次数：" + maxDailyRequests;
			if (!com.tencent.tmassistantbase.common.GlobalConfig.isDebug) {
				return false;
			}
		}
		else {
			return true;
		}

		// 仅在调试模式下打印原因
		Logger.error("PatchManager", msg);

		return false;
	}

	final List getExceptionVersions() {
		// split takes a regex, so the pipe is escaped; an empty setting yields a one-element list
		// holding the empty string, and the fixed-size list is only read.
		return Arrays.asList(com.tencent.tmassistantbase.common.SettingsStore.getInstance().getString("key_exception_hot_sdk_versions", "").split("\\|"));
	}

	/**
	 * 获取补丁包的信息。调用方一直通过本方法获取最新加载的补丁包的信息。
	 * 
	 * @return 补丁不可使用时返回null
	 */
	public PatchInfo getPatchInfo(Context context) {
		if (com.tencent.tmassistantbase.common.GlobalConfig.isDebug) {
			Logger.debug("PatchManager", "PatchManager >> getPatchInfo called..");
		}
		// Stored first because the file, preference and path helpers below all read this.context.
		this.context = context;
		com.tencent.tmassistantbase.util.ContextHolder.getInstance().setContext(this.context);
		
		// Loads only when nothing is loaded yet; on the main thread the load moves to another
		// thread and this call goes on with patchInfo still null.
		if (patchFileExists() && patchInfo == null) {
			Logger.debug("PatchManager", "更新包已存在，加载本地包. path:" + getPatchFilePath());
			loadPatchFromFile(context);
		}
		
		synchronized (this) {
			// Clearing the field under the lock means a patch marked failed or rolled back is not
			// returned, and the next refresh reports the built-in identity.
			if (patchInfo == null || patchInfo.hasException || patchInfo.rolledBack) {
				Logger.debug("PatchManager",
						patchInfo == null ? "更新包信息为空，返回null."
								: (patchInfo.hasException ? "更新包信息不为空，但发生过异常，返回null." : "更新包信息不为空，但已被回滚，返回null."));
				patchInfo = null;
			}
		}
		
		// The refresh runs on its own thread whether or not a patch is returned.
		if (shouldRequestPatch()) {
			new Thread(new PatchRefreshTask(this, context)).start();
		}
		Logger.debug("PatchManager", "PatchManager >> getPatchInfo return " + patchInfo);
		
		// With no patch, the built-in version 3010 and build 33 are logged.
		Log.i("PatchManager", "当前使用的SDK版本号【" + (patchInfo == null ? 3010 : patchInfo.sdkVersionCode) + "】, BuildNo:" + (patchInfo == null ? "33" : patchInfo.buildNo));
		return patchInfo;
	}

	/**
	 * 标注当前patch信息不可用。 
	 * 
	 * 若调用方发现补丁包调用过程中出现异常，可以通过本方法通知{@link PatchManager}。
	 * 以后该补丁包信息不可用，且不再对该补丁包进行加载，除非有了新版本的补丁。
	 * 
	 * @see PatchInfo
	 */
	public void markPatchException(PatchInfo patchInfo) {
		// Flag, persist, then delete: the flag makes getPatchInfo drop the object, the stored key
		// stops PatchCallback from downloading this version again, and deletion stops it being
		// reloaded.
		patchInfo.hasException = true;
		markVersionException(patchInfo.sdkVersionCode, patchInfo.buildNo);
		com.tencent.yybsdk.apkpatch.util.FileUtil.delete(patchInfo.filePath);
	}
	
	/**
	 * 同一补丁版本每天最多在新线程中执行一次
	 */
	public void startPatchDownload(PatchInfo patchInfo, String filePath) {
		final String today = getToday();
		// The task is skipped when the setting stored under this version's key already holds
		// today's date.
		if (!today.equals(com.tencent.tmassistantbase.common.SettingsStore.getInstance().getString(versionKey(patchInfo.sdkVersionCode, patchInfo.buildNo), ""))) {
			new Thread(new PatchDownloadTask(this, today, patchInfo, filePath)).start();
		}
	}

	/**
	 * 根据SDK的版本号和补丁的构建号，生成一段key值。
	 * 
	 * @param sdkVersionCode SDK版本号
	 * @param buildNo         构建序号
	 */
	String versionKey(int sdkVersionCode, int buildNo) {
		// E.g. version 3020 and build 5 give "3020-5", the format used by the exception list and
		// the report data.
		return sdkVersionCode + "-" + buildNo;
	}

	public String getPatchFilePath() {
		// Requires context to be set; the patch always lives as patch.dex in the private
		// tmsdkpatch directory.
		return context.getDir("tmsdkpatch", Context.MODE_PRIVATE).getAbsolutePath() + File.separator
				+ "patch.dex";
	}

	public String getPatchDir() {
		return context.getDir("tmsdkpatch", Context.MODE_PRIVATE).getAbsolutePath();
	}

}
