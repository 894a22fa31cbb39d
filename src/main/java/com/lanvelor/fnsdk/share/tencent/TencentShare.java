/*
 * Holds one pending share in a singleton, because the Intent that starts TCEntryActivity carries
 * only the target and style. openTCEntryActivityAndShare stores the item and listener and launches
 * that activity. shareFromTCEntryActivity then dispatches by style and target to a QQ or Qzone SDK
 * call, which builds a Bundle and passes the shared ShareBaseUIListener. SDK results reach
 * onActivityResult, are posted to the main thread, and end in a finishShareOn* method, which
 * closes the entry activity and notifies the stored listener. unregister drops all of this state.
 */
package com.lanvelor.fnsdk.share.tencent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.tencent.connect.common.Constants;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

public class TencentShare implements IShareManager {

	/**
	 * Set only in shareFromTCEntryActivity. It is the activity every SDK call runs in, and the one
	 * finishShare closes.
	 */
	private Activity mTCEntryActivity;

	/**
	 * QQ主对象
	 */
	private Tencent mTencent;

	/**
	 * appId
	 */
	private String mAppId;

	/**
	 * 基础UI回调对象
	 */
	private ShareBaseUIListener mBaseUIListener;

	/**
	 * FnShareItem
	 */
	private FNShareItem mFnShareItem;

	/**
	 * FNShareListener
	 */
	private FNShareListener mListener;

	/**
	 * unregister clears this, so the next getInstance returns a fresh object whose mTencent stays
	 * null until init is called again.
	 */
	private static TencentShare mInstance;

	private TencentShare() {
	};

	public static TencentShare getInstance() {
		synchronized (TencentShare.class) {
			if (mInstance == null) {
				mInstance = new TencentShare();
			}
			return mInstance;
		}
	}

	@Override
	public void init(Activity context, String appId) {
		mAppId = appId;

		if (context != null) {
			// A null context leaves any earlier mTencent in place, even though mAppId has been
			// replaced.
			mTencent = Tencent.createInstance(mAppId, context);
		}
	}

	@Override
	public void unregister() {
		// Cancelling first discards results already queued on the main thread, so none of them
		// reach a listener after release.
		if (mBaseUIListener != null) {
			mBaseUIListener.cancel();
		}
		if (mTencent != null) {
			mTencent.releaseResource();

			mTencent = null;
		}

		mTCEntryActivity = null;
		mBaseUIListener = null;
		mFnShareItem = null;
		mListener = null;
		mInstance = null;

	}

	private void setTCEntryActivity(Activity activity) {
		mTCEntryActivity = activity;
	}

	/**
	 * 打开中间界面
	 * 
	 * @param activity
	 * @param item
	 * @param shareTarget
	 * @param shareStyle
	 * @param listener
	 */
	public void openTCEntryActivityAndShare(Activity activity, FNShareItem item, ShareTarget shareTarget,
			ShareStyle shareStyle, FNShareListener listener) {
		if (activity == null) {
			LogUtil.e("Tencent Share error：you should init first");
			return;
		}

		// A second call before the first share finishes overwrites this pair, so callbacks from
		// the first share are reported with the second item and listener.
		updateItemAndListener(item, listener);

		Intent intent = new Intent(activity, TCEntryActivity.class);
		intent.setAction("action_tencent_start_share");
		intent.putExtra("share_target", shareTarget);
		intent.putExtra("share_style", shareStyle);
		activity.startActivity(intent);

	}

	/**
	 * TCEntryActivity中真正开始分享的地方
	 * 
	 * @param activity
	 * @param target
	 *            分享目标
	 * @param style
	 *            分享样式
	 */
	protected void shareFromTCEntryActivity(Activity activity, ShareTarget target, ShareStyle style) {
		// Returns without notifying anyone, because no listener is available to notify.
		if (mFnShareItem == null || mListener == null) {
			LogUtil.e("shareError：FNShareItem Or FnShareListener must not be null\n please check your input");
			return;
		}

		String message = null;
		
		if (activity == null) {
			finishShareOnFailed("activity must not be null");
		}
		// Only a null target or style, or an unhandled style, fills message. The share methods
		// report their own failures.
		if (target == null || style == null) {
			message = "target and share style must not be null：null";
			
		} else {
			setTCEntryActivity(activity);

			switch (style) {
			case TEXT:
				shareText(target, mFnShareItem, mListener);
				break;

			case LINK:
				shareLink(target, mFnShareItem, mListener);
				break;

			case IMAGE:
				shareImage(target, mFnShareItem, mListener);
				break;

			case IMAGEURL:
				shareImageUrl(target, mFnShareItem, mListener);
				break;
				
			default:
				message = "no support this share style："+style;
				break;
			}
		}
		
		if (message != null) {
			finishShareOnFailed(message);
		}
	}

	/**
	 * 分享链接
	 * 
	 * @param shareTarget
	 * @param fnShareItem
	 * @param listener
	 */
	public void shareLink(ShareTarget shareTarget, FNShareItem fnShareItem, FNShareListener listener) {
		switch (shareTarget) {
		case QQ:
			shareLinkToQQ(fnShareItem, listener);
			break;

		case QQZONE:
			shareLinkToQQZone(fnShareItem, listener);
			break;
			
		default:
			finishShareOnFailed("no such target");
			break;
		}
	}

	/**
	 * 分享文本
	 * 
	 * @param shareTarget
	 * @param fnShareItem
	 * @param listener
	 */
	public void shareText(ShareTarget shareTarget, FNShareItem fnShareItem, FNShareListener listener) {
		switch (shareTarget) {
		case QQ:
			shareTextToQQ(fnShareItem, listener);
			break;

		case QQZONE:
			// Text sent to QQ Zone goes through publishToQzone rather than shareToQzone, the same
			// path shareImage uses for local images.
			publishImageOrTextToQzone(fnShareItem, listener);
			break;
			
		default:
			finishShareOnFailed("no such target");
			break;
		}
	}

	/**
	 * 分享网络图片
	 * 
	 * @param shareTarget
	 * @param fnShareItem
	 * @param listener
	 */
	public void shareImageUrl(ShareTarget shareTarget, FNShareItem fnShareItem, FNShareListener listener) {

		switch (shareTarget) {
		case QQ:
			shareImageUrlToQQ(fnShareItem, listener);
			break;

		case QQZONE:
			shareImageUrlToQQZone(fnShareItem, listener);
			break;
			
		default:
			finishShareOnFailed("no such target");
			break;
		}
	}

	/**
	 * 分享本地图片
	 * 
	 * @param shareTarget
	 * @param fnShareItem
	 * @param listener
	 */
	public void shareImage(ShareTarget shareTarget, FNShareItem fnShareItem, FNShareListener listener) {
		switch (shareTarget) {
		case QQ:
			shareImageToQQ(fnShareItem, listener);
			break;

		case QQZONE:
			publishImageOrTextToQzone(fnShareItem, listener);
			break;
			
		default:
			finishShareOnFailed("no such target");
			break;
		}
	}

	/************************ QQ好友分享 ***************************/

	private void shareLinkToQQ(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);

		Bundle params = buildShareQQDefaultBundle(fnShareItem);

		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, fnShareItem.link);
		// For the QQ link share, the thumbnail path is passed under the image URL key.
		if (!TextUtils.isEmpty(fnShareItem.thumbPath)) {
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, fnShareItem.thumbPath);
		}

		mTencent.shareToQQ(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private void shareImageUrlToQQ(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);
		Bundle params = buildShareQQDefaultBundle(fnShareItem);

		// The network image URL serves both as the click target and as the displayed image.
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, fnShareItem.imageUrl);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, fnShareItem.imageUrl);
		mTencent.shareToQQ(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private void shareImageToQQ(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);
		Bundle params = buildShareQQDefaultBundle(fnShareItem);

		// Overrides the default type that buildShareQQDefaultBundle put, so the local image is
		// sent as a pure image share.
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, fnShareItem.imagePath);
		mTencent.shareToQQ(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private void shareTextToQQ(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);
		Bundle params = buildShareQQDefaultBundle(fnShareItem);

		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, fnShareItem.link);

		// A network image URL is preferred. A local path is used only when imageUrl is empty, and
		// it goes under the same URL key.
		if (!TextUtils.isEmpty(fnShareItem.imageUrl)) {
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, fnShareItem.imageUrl);
		} else if (!TextUtils.isEmpty(fnShareItem.imagePath)) {
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, fnShareItem.imagePath);
		}

		mTencent.shareToQQ(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private Bundle buildShareQQDefaultBundle(FNShareItem fnShareItem) {
		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		// The item is modified in place, so the listener later receives the shortened text. For
		// example, a 35-character title is trimmed and cut to its first 30 characters. A title of
		// 30 characters or fewer is kept untrimmed.
		if (fnShareItem.title.trim().length() > 30) {
			fnShareItem.title = fnShareItem.title.trim().substring(0, 30);
			LogUtil.e("分享标题title超过30字符，已截断");
		}
		if (fnShareItem.desc.trim().length() > 40) {
			fnShareItem.desc = fnShareItem.desc.trim().substring(0, 40);
			LogUtil.e("分享描述desc超过40字符，已截断");
		}
		params.putString(QQShare.SHARE_TO_QQ_TITLE, fnShareItem.title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, fnShareItem.desc);
		return params;
	}

	/************************ QQ空间分享 ***************************/
	private Bundle buildShareQQZoneDefaultBundle(FNShareItem fnShareItem) {

		Bundle params = new Bundle();

		params.putInt("req_type", 1);
		params.putString("targetUrl", fnShareItem.link);

		// Same in-place truncation as the QQ bundle, but with limits of 200 characters for the
		// title and 600 for the description.
		if (fnShareItem.title.trim().length() > 200) {
			fnShareItem.title = fnShareItem.title.trim().substring(0, 200);
			LogUtil.e("分享标题title超过200字符，已截断");
		}
		if (fnShareItem.desc.trim().length() > 600) {
			fnShareItem.desc = fnShareItem.desc.trim().substring(0, 600);
			LogUtil.e("分享描述desc超过600字符，已截断");
		}
		params.putString("title", fnShareItem.title);
		params.putString("summary", fnShareItem.desc);
		ArrayList<String> imageURLList = new ArrayList<String>();
		// Only the thumbnail goes into the image list. An empty thumbPath still adds the key, with
		// an empty list.
		if (!TextUtils.isEmpty(fnShareItem.thumbPath)) {
			imageURLList.add(fnShareItem.thumbPath);
		}
		params.putStringArrayList("imageUrl", imageURLList);

		return params;
	}

	private void shareTextToQQZone(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);
		Bundle params = buildShareQQZoneDefaultBundle(fnShareItem);
		mTencent.shareToQzone(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private void shareLinkToQQZone(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);
		Bundle params = buildShareQQZoneDefaultBundle(fnShareItem);
		mTencent.shareToQzone(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private void shareImageUrlToQQZone(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);
		Bundle params = buildShareQQZoneDefaultBundle(fnShareItem);

		// This new list replaces the one from the default bundle. The thumbnail comes first, if
		// present, and the network image always comes last.
		ArrayList<String> imageURLList = new ArrayList<String>();
		if (!TextUtils.isEmpty(fnShareItem.thumbPath)) {
			imageURLList.add(fnShareItem.thumbPath);
		}
		imageURLList.add(fnShareItem.imageUrl);

		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, fnShareItem.imageUrl);
		params.putStringArrayList("imageUrl", imageURLList);
		mTencent.shareToQzone(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private void shareImageToQQZone(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);
		Bundle params = buildShareQQZoneDefaultBundle(fnShareItem);

		ArrayList<String> imageURLList = new ArrayList<String>();
		if (!TextUtils.isEmpty(fnShareItem.thumbPath)) {
			imageURLList.add(fnShareItem.thumbPath);
		}
		imageURLList.add(fnShareItem.imagePath);

		params.putStringArrayList("imageUrl", imageURLList);
		mTencent.shareToQzone(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private void publishImageOrTextToQzone(FNShareItem fnShareItem, FNShareListener listener) {
		updateItemAndListener(fnShareItem, listener);
		Bundle params = buildPublishQQZoneDefaultBundle(fnShareItem);
		params.putInt("req_type", 3);
		mTencent.publishToQzone(mTCEntryActivity, params, getShareBaseUIListener());
	}

	private Bundle buildPublishQQZoneDefaultBundle(FNShareItem fnShareItem) {
		Bundle params = new Bundle();

		// Only non-empty fields are added, so a text-only item sends no imageUrl key at all. This
		// check does not trim, unlike the one in FNShareImpl.
		if (isNotEmpty(fnShareItem.link)) {
			params.putString("targetUrl", fnShareItem.link);
		}

		if (isNotEmpty(fnShareItem.title)) {
			params.putString("title", fnShareItem.title);
		}

		if (isNotEmpty(fnShareItem.desc)) {
			params.putString("summary", fnShareItem.desc);
		}

		if (isNotEmpty(fnShareItem.imagePath)) {
			ArrayList<String> imageLocalUrl = new ArrayList<String>();
			imageLocalUrl.add(fnShareItem.imagePath);
			params.putStringArrayList("imageUrl", imageLocalUrl);
		}

		return params;
	}

	/****************************************************************************************/

	/**
	 * 基础UI回调对象
	 */
	private ShareBaseUIListener getShareBaseUIListener() {
		// One listener is created lazily and reused by every share. It is recreated only after
		// unregister has set it to null.
		synchronized (TencentShare.class) {
			if (mBaseUIListener == null) {
				mBaseUIListener = new ShareBaseUIListener();
			}
			return mBaseUIListener;
		}
	}

	/**
	 * 更新最新的FNShareItem和FNShareListener到
	 * {@link TencentShare}
	 * 
	 * @param item
	 *            需要更新的内容
	 * @param lister
	 *            需要更新的内容
	 */
	public void updateItemAndListener(FNShareItem item, FNShareListener lister) {
		mFnShareItem = item;
		mListener = lister;
	}

	/**
	 * 销毁QQ分享的中间透明界面
	 */
	private void finishShare() {
		if (mTCEntryActivity != null) {
			mTCEntryActivity.finish();
		}
	}

	/**
	 * QQ基础分享成功
	 */
	public void finishShareOnSuccess() {
		// The entry activity is finished before the listener is notified, in all three finish
		// methods.
		finishShare();

		if (mListener != null) {
			mListener.onSucceed(mFnShareItem);
		}
	}

	/**
	 * QQ基础分享失败
	 * 
	 * @param errorMessage
	 *            失败信息
	 */
	public void finishShareOnFailed(String errorMessage) {
		finishShare();

		if (mListener != null) {
			mListener.onFail(mFnShareItem, errorMessage);
		}
	}

	/**
	 * QQ基础分享取消
	 */
	public void finishShareOnCancel() {
		finishShare();

		if (mListener != null) {
			mListener.onCancel(mFnShareItem);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Before init, or after unregister, SDK results are ignored.
		if (mTencent == null) {
			return;
		}

		// QQ and Qzone share results with RESULT_OK are handed to the SDK; any other result code
		// (the user backed out) is a cancel.
		if (requestCode == Constants.REQUEST_QZONE_SHARE || requestCode == Constants.REQUEST_QQ_SHARE) {
			if (resultCode == Activity.RESULT_OK) {
				Tencent.handleResultData(intent, TencentShare.getInstance().getShareBaseUIListener());
			} else {
				TencentShare.getInstance().getShareBaseUIListener().onCancel();
			}
		}
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// Do-nothing

	}

	private boolean isNotEmpty(String text) {
		return (text != null && text.length() > 0);
	}

	/**
	 * 基础UI回调
	 */
	public static class ShareBaseUIListener implements IUiListener {
		/**
		 * Message codes used to carry each SDK callback kind through mHandler.
		 */
		private static final int ON_COMPLETE = 0;
		private static final int ON_ERROR = 1;
		private static final int ON_CANCEL = 2;

		private Handler mHandler;
		/**
		 * Once set, this flag is never cleared, so a cancelled listener drops every later
		 * callback. unregister then discards it, so the next share gets a new listener.
		 */
		private boolean mIsCaneled;

		public ShareBaseUIListener() {
			// Handling is moved to the main looper, so finishing the activity and notifying the
			// listener happen on the UI thread whatever thread the SDK calls back on.
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case ON_COMPLETE:
						JSONObject jObj = (JSONObject) msg.obj;
						onCompleteHelper(jObj);
						break;
					case ON_ERROR:
						UiError error = (UiError) msg.obj;
						onErrorHelper(error);
						break;
					case ON_CANCEL:
						onCancelHelper();
						break;

					default:
						break;
					}
				}
			};
		}

		public void cancel() {
			mIsCaneled = true;
			// Clears messages already posted but not yet handled. The flag blocks any that would
			// arrive later.
			mHandler.removeCallbacksAndMessages(null);
		}

		@Override
		public void onComplete(Object o) {
			if (mIsCaneled) {
				return;
			}
			Message message = mHandler.obtainMessage();
			message.what = ON_COMPLETE;
			message.obj = o;
			mHandler.sendMessage(message);
		}

		@Override
		public void onError(UiError uiError) {
			if (mIsCaneled) {
				return;
			}
			Message message = mHandler.obtainMessage();
			message.what = ON_ERROR;
			message.obj = uiError;
			mHandler.sendMessage(message);
		}

		@Override
		public void onCancel() {
			if (mIsCaneled) {
				return;
			}
			Message message = mHandler.obtainMessage();
			message.what = ON_CANCEL;

			mHandler.sendMessage(message);
		}

		private void onCompleteHelper(JSONObject jsonObject) {
			TencentShare.getInstance().finishShareOnSuccess();
		}

		private void onErrorHelper(UiError uiError) {
			// For example, errorMessage "x" with errorDetail "y" gives "x, y". A null errorMessage
			// appears as "null".
			String errorMsg = "" + uiError.errorMessage + (uiError.errorDetail == null ? "" : ", " + uiError.errorDetail);

			TencentShare.getInstance().finishShareOnFailed(errorMsg);
		}

		private void onCancelHelper() {
			TencentShare.getInstance().finishShareOnCancel();
		}
	}

}
