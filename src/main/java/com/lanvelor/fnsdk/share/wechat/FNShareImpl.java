/*
 * Implements the WeChat share channel. init registers the friends and moments targets with their
 * names and icons. share checks the target and the item, initialises ShareWechat once, and then
 * either jumps to a business profile or builds a message whose type comes from the item's first
 * non-blank field. Every request goes through send, which registers the item and listener with
 * ShareWechatCallback before handing the request to ShareWechat, so the reply can be routed back.
 * The caller's listener is wrapped so that only the first result reaches it, and every outcome is
 * logged as an event; after a send, a timer polls the foreground task to infer success.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.core.share.ShareUtil;
import com.lanvelor.fnsdk.platform.FNConfigYYB;
import com.lanvelor.fnsdk.platform.YYBShareWrapper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FNShareImpl implements FNShareApi {

    /**
     * These target keys index the support list and the name and icon maps; the biz key is accepted
     * by isSurport without being listed, so it never appears as a selectable target.
     */
    public static String TO_friends = "wechat_friends";
    public static String TO_moments = "wechat_moments";
    public static String JumpToBiz = "wechat_jumpbiz";


    /**
     * init fills this list together with mNames and mIcons, one entry per key in each;
     * getSurportList returns this live list itself.
     */
    private final List<String> mSurportList = new ArrayList<String>();
    private final Map<String, String> mNames = new HashMap<String, String>();
    private final Map<String, Bitmap> mIcons = new HashMap<String, Bitmap>();
    /**
     * Set after the first valid share has initialised ShareWechat with the app key and never
     * cleared, so later init calls do not initialise it again.
     */
    private boolean hasInit = false;
    /**
     * Set by init and overwritten by every share call; used for icons, thumbnails, toasts, the
     * package check and event logging.
     */
    private Activity mActivity = null;


    @Override
    public boolean isSurport(String shareTo) {
        if (mSurportList.contains(shareTo)) {
            return true;
        }
        // A biz jump is allowed even when init has not filled the list.
        return JumpToBiz.equalsIgnoreCase(shareTo);
    }

    @Override
    public List<String> getSurportList() {
        return mSurportList;
    }

    @Override
    public Bitmap getIcon(String shareTo) {
        return mIcons.get(shareTo);
    }

    @Override
    public String getName(String shareTo) {
        return mNames.get(shareTo);
    }

    private void reset() {
        mIcons.clear();
        mNames.clear();
        mSurportList.clear();
    }

    private void addSurportList(String shareTo, String name) {
        mSurportList.add(shareTo);
        mNames.put(shareTo, name);
        // The icon is fetched at registration, so mActivity must be set first; init assigns it
        // before adding entries.
        mIcons.put(shareTo, ShareUtil.getShareIcon(mActivity, shareTo));
    }

    @Override
    public void init(Activity act) {
        mActivity = act;
        // Clearing first keeps a repeated init from adding duplicate entries to the list.
        reset();
        addSurportList(TO_friends, "微信好友");
        addSurportList(TO_moments, "微信朋友圈");
    }

    @Override
    public void release(Activity act) {

    }

    /**
     * At most one image download and one stay-in-WeChat poll run at a time; starting a new one
     * cancels the previous one.
     */
    private LoadImageUrlTask mLoadImageUrlTask = null;
    private Timer mTimer = null;
    private CheckStayInWXTask mTask = null;

    /**
     * Poll period of CheckStayInWXTask, in milliseconds.
     */
    private static final int CHECK_INTERVAL = 500; // 0.5s

    @Override
    public void share(final Activity act, final String shareTo, final FNShareItem item, final FNShareListener listener) {
        // If mActivity is still null, init never ran and the list is empty, so even friends and
        // moments are rejected; the log line points to that cause.
        if (!isSurport(shareTo)) {
            if (mActivity == null) {
                LogUtil.e("请先调用分享初始化接口 FNShare.getInstance().init(activity);");
            }
            if (listener != null) {
                listener.onFail(item, "不支持分享到 " + shareTo);
            }
            return;
        }
        // A null item is reported through the raw listener, before any wrapping or event logging.
        if (item == null) {
            if (listener != null) {
                listener.onFail(item, "参数有误 item = " + item);
            }
            return;
        }
        mActivity = act;
        if (!hasInit) {
            ShareWechat.getInstance().init(act, FNShareConfig.wxAppKey);
            hasInit = true;
        }

        if (!ShareWechat.getInstance().checkWxInstalled()) {
            if (listener != null) {
                listener.onFail(item, "您未安装微信");
            }
            return;
        }

        // The wrapper stops polling on any result and passes only the first one on, because both
        // the poll and the WeChat callback can report an outcome.
        WrapShareListener wrapListener = new WrapShareListener(shareTo, listener);
        if (JumpToBiz.equalsIgnoreCase(shareTo)) {
            jumpToBiz(item, wrapListener);
        } else {
            // Polling starts only when doShare reports the request as sent; a biz jump relies on
            // the callback alone.
            if (doShare(act, shareTo, item, wrapListener)) {
                startCheckStayInWX(act, item, wrapListener);
            }
        }
    }

    /**
     * The item and listener are registered before sending so the callback already knows them when
     * WeChat replies; the result is whatever ShareWechat.send returns.
     */
    private boolean send(BaseReq req, FNShareItem item, FNShareListener listener) {
        ShareWechatCallback.SendInfo sendInfo = new ShareWechatCallback.SendInfo();
        sendInfo.item = item;
        sendInfo.listener = listener;
        ShareWechatCallback.getInstance().onSend(req, sendInfo);
        return ShareWechat.getInstance().send(req);
    }

    private boolean jumpToBiz(FNShareItem item, FNShareListener listener) {
        BaseReq req = ShareWechat.getInstance().jumpToBizProfile(item.title, item.desc);
        return send(req, item, listener);
    }

    private boolean doShare(Activity act, String shareTo, FNShareItem item, FNShareListener listener) {
        ShareWechat instance = ShareWechat.getInstance();

        boolean isSendOk = false;
        // Every key other than friends, which here means moments, maps to the timeline scene.
        int scene = SendMessageToWX.Req.WXSceneSession;

        if (TO_friends.equalsIgnoreCase(shareTo)) {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        // This early return skips the toast and the start event, and the failure goes through the
        // wrapper.
        if (scene == SendMessageToWX.Req.WXSceneTimeline && !ShareWechat.getInstance().checkIsSupportMoments()) {
            if (listener != null) {
                listener.onFail(item, "您的微信版本不支持分享到微信朋友圈");
            }
            return isSendOk;
        }

        showSendingMsg();

        // The type is chosen from the first non-blank field in this order: link, imageUrl,
        // imagePath, desc, title; a field holding only whitespace counts as blank.
        if (isNotEmpty(item.link)) {
            item.shareType = "link";

            String title = item.title;
            // For the timeline the description is appended to the title, so title A and desc B
            // give A | B; a friend share keeps the two separate.
            if (scene == SendMessageToWX.Req.WXSceneTimeline) {
                if (isNotEmpty(item.desc)) {
                    title += " | " + item.desc;
                }
            }

            byte[] thumbData = ShareUtil.getBitmapByteArrayFit32kForShareLink(mActivity, item.thumbPath);
            // A missing thumbnail only logs an error; the link is still sent with null thumb data.
            if (isNotEmpty(item.thumbPath) && thumbData == null) {
                LogUtil.e("找不到缩略图 thumbPath: " + item.thumbPath);
            }
            SendMessageToWX.Req req = instance.shareLink(item.link, title, item.desc, thumbData);
            req.scene = scene;
            isSendOk = send(req, item, listener);

        } else if (isNotEmpty(item.imageUrl)) {
            item.shareType = "image";

            byte[] thumbData = ShareUtil.getBitmapByteArrayFit32k(mActivity, item.thumbPath, false);
            if (thumbData == null) {
                // thumbPath could be null for purpose; the thumbnail is loaded from imageUrl instead
                shareAsync(item, scene, listener);
                // The download is asynchronous, so success is reported now and onPostExecute
                // reports a failed send later; polling starts in the meantime.
                isSendOk = true;
            } else {
                SendMessageToWX.Req req = instance.shareImgUrl(item.imageUrl, thumbData);
                req.scene = scene;
                isSendOk = send(req, item, listener);
            }

        } else if (isNotEmpty(item.imagePath)) {
            // With the YYB flag set, the wrapper does the share itself; returning false here skips
            // the start event and the generic failure, and polling never starts.
            if (FNConfigYYB.useYYBShare) {
                LogUtil.i("Use yyb share...");
                YYBShareWrapper.shareToWX(act, shareTo, item, listener);
                return false;
            } else {
                item.shareType = "image";

                byte[] thumbData = ShareUtil.getBitmapByteArrayFit32k(mActivity, item.thumbPath, false);
                // When thumbPath gives nothing, the full image is used as the thumbnail source.
                if (thumbData == null) {
                    thumbData = ShareUtil.getBitmapByteArrayFit32k(mActivity, item.imagePath, false);
                }
                SendMessageToWX.Req req = instance.shareImgPath(item.imagePath, thumbData);
                req.scene = scene;
                isSendOk = send(req, item, listener);
            }

        } else if (isNotEmpty(item.desc)) {
            item.shareType = "text";

            // The title is put in front when present: title A and desc B send A | B, and with no
            // title only B is sent.
            String _desc = item.desc;
            if (isNotEmpty(item.title)) {
                _desc = item.title + " | " + item.desc;
            }
            SendMessageToWX.Req req = instance.shareText(_desc);
            req.scene = scene;
            isSendOk = send(req, item, listener);

        } else if (isNotEmpty(item.title)) {
            item.shareType = "text";

            String _title = item.title;
            if (isNotEmpty(item.desc)) {
                _title = item.title + " | " + item.desc;
            }
            SendMessageToWX.Req req = instance.shareText(_title);
            req.scene = scene;
            isSendOk = send(req, item, listener);

        }

        LogUtil.i("start send \n" + item);
        LogUtil.i("isSendOk " + isSendOk);
        /////////////////////////
        SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item == null ? "" : item.shareType) + "#start");
        /////////////////////////
        if (!isSendOk) {
            // This covers both a failed send and an item with no usable field; the early returns
            // above keep a failure from being reported twice.
            if (listener != null) {
                listener.onFail(item, "调起微信分享失败");
            }
        }

        return isSendOk;
    }

    private void showSendingMsg() {
        if (mActivity != null) {
            // 分享开始Toast提示
            Toast.makeText(mActivity, "正在分享到微信...", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareAsync(final FNShareItem item, final int scene, final FNShareListener listener) {
        // The earlier download is flagged and cancelled before a new one starts, so a stale result
        // cannot send a second request.
        if (mLoadImageUrlTask != null) {
            // cancel the old
            mLoadImageUrlTask.hasCancel = true;
            mLoadImageUrlTask.cancel(true);
            mLoadImageUrlTask = null;
        }
        mLoadImageUrlTask = new LoadImageUrlTask() {
            // Captured when the task is built, so the logged time covers both the download and the
            // conversion.
            long start = System.currentTimeMillis();

            @Override
            protected void onPostExecute(byte[] thumbData) {
                // Runs on the UI thread after the download; thumbData is null if the download
                // failed, and the request is sent anyway.
                SendMessageToWX.Req req = ShareWechat.getInstance().shareImgUrl(item.imageUrl, thumbData);
                req.scene = scene;
                boolean isSendOk = send(req, item, listener);
                LogUtil.i("size = " + (thumbData == null ? "null" : thumbData.length));
                LogUtil.i("async " + (System.currentTimeMillis() - start) + "ms");
                LogUtil.i("start send \n" + item);
                LogUtil.i("send " + isSendOk);
                if (!isSendOk) {
                    if (listener != null) {
                        listener.onFail(item, "调起微信分享失败");
                    }
                }
            }
        };
        mLoadImageUrlTask.execute(item.imageUrl);
    }

    static class LoadImageUrlTask extends AsyncTask<String, String, byte[]> {
        boolean hasCancel = false;

        @Override
        protected byte[] doInBackground(String... params) {
            byte[] result = null;
            try {
                // Any exception, including a null bitmap reaching recycle, leaves the result null
                // instead of failing the task.
                Bitmap image = ImageUtil.getBitmapFromUrl(params[0], 240, 240);
                result = ImageUtil.getBitmapByteArrayFit32k(image);
                image.recycle();
            } catch (Exception e1) {

            }
            return result;
        }
    }

    private boolean isNotEmpty(String str) {
        return null != str && str.trim().length() > 0;
    }

    private synchronized void startCheckStayInWX(Activity act, FNShareItem item, FNShareListener listener) {
        cancelCheckStayInWX();
        // Polling reads the running task list, which needs GET_TASKS; without it the share goes on
        // with no inferred success, and only the WeChat callback can report.
        if (!ShareUtil.hasPermission(act, "android.permission.GET_TASKS")) {
            LogUtil.i("start check stay cancel, no permission: android.permission.GET_TASKS");
            return;
        }
        LogUtil.i("start check stay");
        mTimer = new Timer();
        mTask = new CheckStayInWXTask(act, item, listener);
        // The first check runs at once, then every CHECK_INTERVAL ms on the timer's own thread.
        mTimer.schedule(mTask, 0, CHECK_INTERVAL);
    }

    private synchronized void cancelCheckStayInWX() {
        LogUtil.i("cancel check stay");
        if (mTimer != null) {
            // Timer.cancel stops future runs; the hasCancel flag also stops a run already under
            // way, because run returns early when it is set.
            mTimer.cancel();
        }
        mTimer = null;
        if (mTask != null) {
            mTask.hasCancel = true;
        }
        mTask = null;
    }

    @Override
    public boolean checkShare(String shareTo) {
        boolean isOk = true;
        // Shows a toast and returns false when the WeChat package is not found; relies on
        // mActivity having been set by init or share.
        if (!hasInstallApp()) {
            Toast.makeText(mActivity, "您还未安装微信，请选择其它方式分享", Toast.LENGTH_SHORT).show();
            isOk = false;
        }
        return isOk;
    }

    private boolean hasInstallApp() {
        PackageManager pm = mActivity.getPackageManager();
        try {
            // Any exception, including package-not-found, counts as not installed.
            if (pm.getPackageInfo("com.tencent.mm", PackageManager.GET_PERMISSIONS) != null) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /*======================    调试    ================================*/

    private void testTopAty(Activity act) {
        // Logs the foreground activity 20 times, 500 ms apart, on a background thread.
        final ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        Thread t = new Thread() {
            @Override
            public void run() {
                int max = 20;
                while (max-- > 0) {
                    List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
                    ActivityManager.RunningTaskInfo cinfo = rti.get(0);
                    ComponentName topActivity = cinfo.topActivity;
                    LogUtil.i("top pkg: " + topActivity.getPackageName() + ", cls: " + topActivity.getClassName());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    /*======================    内部类    ================================*/

    private class WrapShareListener implements FNShareListener {

        /**
         * Guards against delivering more than one result: the first call wins whatever path it
         * came from, but every call still stops polling and logs its event.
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
            cancelCheckStayInWX();
            /////////////////////////
            SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item == null ? "" : item.shareType) + "#succ");
            /////////////////////////
            if (!hasCall) {
                if (listener != null) {
                    listener.onSucceed(item);
                }
            }
            hasCall = true;
        }

        @Override
        public void onFail(FNShareItem item, String desc) {
            cancelCheckStayInWX();
            /////////////////////////
            SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item == null ? "" : item.shareType) + "#fail");
            /////////////////////////
            if (!hasCall) {
                if (listener != null) {
                    listener.onFail(item, desc);
                }
            }
            hasCall = true;
        }

        @Override
        public void onCancel(FNShareItem item) {
            cancelCheckStayInWX();
            /////////////////////////
            SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item == null ? "" : item.shareType) + "#cancel");
            /////////////////////////
            if (!hasCall) {
                if (listener != null) {
                    listener.onCancel(item);
                }
            }
            hasCall = true;
        }
    }

    /**
     * Infers success from the foreground activity. Once WeChat's share-selection screen has been
     * seen, a later switch to WeChat's main screen counts as success. A return to the game, or a
     * switch to any app outside WeChat, only stops polling.
     */
    private class CheckStayInWXTask extends TimerTask {
        boolean hasCancel = false;
        boolean hasOpenWXShareUI = false;

        /**
         * In seconds, while elapsed time is measured in milliseconds, so polling stops after about
         * 300 ticks of 500 ms.
         */
        int CHECK_TIME_OUT = 150; // 150s
        ActivityManager am;
        long startTime;
        Activity activity;
        FNShareItem item;
        FNShareListener listener;

        CheckStayInWXTask(Activity activity, FNShareItem item, FNShareListener listener) {
            am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            startTime = System.currentTimeMillis();
            this.activity = activity;
            this.item = item;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Set by cancelCheckStayInWX, so a tick that runs after cancellation does nothing.
            if (hasCancel) {
                return;
            }
            List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo cinfo = rti.get(0);
            ComponentName topActivity = cinfo.topActivity;

            // 微信分享选择页
            if ("com.tencent.mm.ui.transmit.SendAppMessageWrapperUI".equalsIgnoreCase(topActivity.getClassName())) {
                // Stays set once seen, so later ticks keep checking the exit screens after the
                // selection screen has gone.
                hasOpenWXShareUI = true;
            }

            if (hasOpenWXShareUI) {
                // 已经打开微信分享页面了
                if ("com.tencent.mm.ui.LauncherUI".equalsIgnoreCase(topActivity.getClassName())) {
                    // Cancelling before the callback is posted stops later ticks from reporting
                    // success again; delivery moves to the UI thread because this runs on the
                    // timer thread.
                    cancelCheckStayInWX();
                    // 分享成功回到微信...
                    activity.runOnUiThread(new Thread() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSucceed(item);
                            }
                        }
                    });

                } else if (mActivity.getPackageName().equalsIgnoreCase(topActivity.getPackageName())) {
                    // 分享完回到游戏
                    cancelCheckStayInWX();

                } else if (!"com.tencent.mm".equals(topActivity.getPackageName())) {
                    // 分享异常
                    cancelCheckStayInWX();
                }

            }

            // The timeout is checked on every tick, whatever screen was seen.
            if (System.currentTimeMillis() - startTime > CHECK_TIME_OUT * 1000) {
                cancelCheckStayInWX();
            }
        }
    }

}
