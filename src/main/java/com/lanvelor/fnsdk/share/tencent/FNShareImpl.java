/*
 * Connects the generic share API to QQ friends and QQ Zone. init fills three parallel lookups
 * (target list, display name, icon). share validates the request, initialises the Tencent
 * singleton once, and picks a ShareStyle from the item's fields. It then hands the item to
 * TencentShare, or to YYBShareWrapper for local images when that flag is on. Results come back
 * through WrapShareListener, which logs every outcome but forwards only the first one.
 */
package com.lanvelor.fnsdk.share.tencent;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.core.share.ShareUtil;
import com.lanvelor.fnsdk.platform.FNConfigYYB;
import com.lanvelor.fnsdk.platform.YYBShareWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FNShareImpl implements FNShareApi {
	/**
	 * These keys are the entries of the support list and the target names in logged events.
	 * isSurport needs an exact match, while doShare compares them ignoring case.
	 */
	public static String TO_friends = "qq_friends";
	public static String TO_zone = "qq_zone";

	/**
	 * The three collections are only filled together by addSurportList and only emptied together
	 * by reset, so a target is in the list exactly when it has a name and an icon.
	 */
	private final List<String> mSurportList = new ArrayList<String>();
	private final Map<String, String> mNames = new HashMap<String, String>();
	private final Map<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
    private Activity mActivity = null;
    /**
     * Per-instance flag, so TencentShare.init runs on the first valid share and is not repeated
     * afterwards.
     */
    private boolean isShareInit = false;

	private void reset() {
		mIcons.clear();
		mNames.clear();
		mSurportList.clear();
	}

	/**
	 * Icons are loaded with mActivity, so init must assign the activity before calling this.
	 */
	private void addSurportList(String target, String name) {
		mSurportList.add(target);
		mNames.put(target, name);
		mIcons.put(target, ShareUtil.getShareIcon(mActivity, target));
	}

	@Override
	public boolean isSurport(String target) {
		return mSurportList.contains(target);
	}
	
	@Override
	public List<String> getSurportList() {
		// Returns the live list itself, so anything the caller adds or removes also changes what
		// isSurport accepts.
		return mSurportList;
	}

	@Override
	public Bitmap getIcon(String target) {
		return mIcons.get(target);
	}

	@Override
	public String getName(String target) {
		return mNames.get(target);
	}

	@Override
	public void init(Activity activity) {
        // checkShare also uses this activity, so init must be called before checkShare. reset
        // makes repeated init calls rebuild the entries instead of duplicating them.
        this.mActivity = activity;
		reset();
		
		addSurportList(TO_friends, "QQ好友");
		addSurportList(TO_zone, "QQ空间");
	}

	@Override
	public void share(Activity activity, String target, FNShareItem item, FNShareListener listener) {
        // Every rejected request falls through to the single onFail at the bottom; the accepted
        // path returns early after doShare.
        String error = null;

		if (activity == null) {
            error = "activity must not null";
            
		} else {
            // The latest activity replaces the stored one, so later log events and the install
            // check use it.
            mActivity = activity;
			if (!isSurport(target)) {
				error = "不支持分享到 "+target;
                
			} else if (item == null) {
				error = "参数有误 item = "+item;
                
			} else {
                if (!isShareInit) {
                    TencentShare.getInstance().init(mActivity, FNShareConfig.qqAppId);
                    isShareInit = true;
                }

                doShare(activity, target, item, listener);
                return;
            }
		}

        if (listener != null) {
            listener.onFail(item, error);
        }
	}

    private void doShare(Activity activity, String target, FNShareItem item, FNShareListener listener) {
        ShareTarget shareTarget = null;

        // The target already passed isSurport, so one of these two branches always sets
        // shareTarget.
        if (target.equalsIgnoreCase(TO_friends)) {
            shareTarget = ShareTarget.QQ;

        } else if (target.equalsIgnoreCase(TO_zone)) {
            shareTarget = ShareTarget.QQZONE;
        }

        // Field precedence is link, imageUrl, imagePath, desc, title. For example, an item with
        // both a link and an imagePath is shared as LINK, and its image path is ignored here.
        ShareStyle shareStyle = null;
        if (isNotEmpty(item.link)) {  // 链接
            item.shareType = "link";
            shareStyle = ShareStyle.LINK;

            // A thumbnail path that names no existing file is blanked, so it is not passed on as
            // an image.
            if (isNotEmpty(item.thumbPath) && !new File(item.thumbPath).exists()) {
                LogUtil.e("缩略图thumbPath不存在："+item.thumbPath + "，已置空");
                item.thumbPath = "";
            }
		} else if (isNotEmpty(item.imageUrl)) { // 网络图片
            item.shareType = "image";
            shareStyle = ShareStyle.IMAGEURL;

		} else if (isNotEmpty(item.imagePath)) { // 本地图片
            // With this flag on, local images skip the wrapper, the start event and TencentShare
            // completely, and the wrapper takes the caller's listener directly.
            if(FNConfigYYB.useYYBShare){
                LogUtil.i("Use yyb share...");
                YYBShareWrapper.shareToQQ(activity,target,item,listener);
                return;
            }
            item.shareType = "image";
			shareStyle = ShareStyle.IMAGE;


		} else if (isNotEmpty(item.desc)) { // 文本
            item.shareType = "text";
			shareStyle = ShareStyle.TEXT;
		} else if (isNotEmpty(item.title)) {
            item.shareType = "text";
			shareStyle = ShareStyle.TEXT;
		} else {
			if (listener != null) {
				listener.onFail(item, "参数值不完整：" + item);
			}
			return;
		}
		if (shareTarget != null) {
			LogUtil.i("start send \n"+item);
			// The wrapper keeps the caller's target name, so the succ, fail and cancel events
			// report qq_friends or qq_zone rather than the enum.
			WrapShareListener wrapLintener = new WrapShareListener(target, listener);
			// The event suffix combines shareType with a phase, for example "link#start".
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", target, (item == null ? "" : item.shareType) + "#start");
			TencentShare.getInstance().openTCEntryActivityAndShare(activity, item, shareTarget, shareStyle, wrapLintener);
		} else {
			if (listener != null) {
				listener.onFail(item, "不支持分享到：" + target);
			}
		}
	}

	private boolean isNotEmpty(String text) {
		// Whitespace-only text counts as empty, so a title of "  " is not enough to choose TEXT.
		return (text != null && text.trim().length() > 0);
	}

	@Override
	public boolean checkShare(String target) {
		if (!hasInstallApp()) {
            Toast.makeText(mActivity, "您未安装QQ，请选择其它方式分享", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
	}

    private boolean hasInstallApp() {
        PackageManager manager = mActivity.getPackageManager();
        try {
            // If QQ is not installed, getPackageInfo throws. The catch turns that into false.
            PackageInfo packageInfo = manager.getPackageInfo("com.tencent.mobileqq", PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

	@Override
	public void release(Activity activity) {
	}

	private class WrapShareListener implements FNShareListener {
		/**
		 * Set after the first callback of any kind. Later callbacks are still logged but are not
		 * forwarded.
		 */
		boolean hasCall = false;
		FNShareListener listener;
		String shareTo;

		WrapShareListener(String shareTo, FNShareListener listener) {
			this.listener = listener;
			this.shareTo = shareTo;
			hasCall = false;
		}

		@Override
		public void onSucceed(FNShareItem item) {
			// Logging happens before the hasCall check, so a repeated callback still produces an
			// event.
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item == null ? "" : item.shareType)+"#succ");
			
			if (!hasCall && listener != null) {
				listener.onSucceed(item);
			}
			hasCall = true;
		}

		@Override
		public void onFail(FNShareItem item, String error) {
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item == null ? "" : item.shareType)+"#fail");
			
			if (!hasCall && listener != null) {
				listener.onFail(item, error);
			}
			hasCall = true;
		}

		@Override
		public void onCancel(FNShareItem item) {
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item == null ? "" : item.shareType)+"#cancel");
			
			if (!hasCall && listener != null) {
				listener.onCancel(item);
			}
			hasCall = true;
		}
	}
}
