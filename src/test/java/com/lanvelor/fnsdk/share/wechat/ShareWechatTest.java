/*
 * Drives FNShareImpl's WeChat shares end to end under Robolectric, with the test standing in for
 * the WeChat app. share() sets the app key, initialises the impl on the game activity, shares, and
 * returns the first started intent addressed to the WeChat package. answer() builds WeChat's reply
 * from that intent's caller package and command type plus a transaction, checks that the manifest
 * resolves it to FNWXHandlerActivity, and starts that activity. Each outcome lands in the
 * listener's heard list in order, so tests assert on it after one or more share and answer rounds.
 * setUp installs WeChat at the moments-capable API level, and tests lower it or remove the package
 * to cover refusals.
 */
package com.lanvelor.fnsdk.share.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.RecordingShareListener;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WeChat shares from FNShareImpl to the WeChat app and back; the test plays the WeChat app: it is
 * installed in the package manager, gets the request intent and answers to the game's
 * wxapi.WXEntryActivity, which the manifest points at FNWXHandlerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareWechatTest {
    private Application app;
    private Activity game;
    private final FNShareImpl impl = new FNShareImpl();
    private final RecordingShareListener listener = new RecordingShareListener();
    /**
     * Same list the listener appends to, so outcomes are read as strings such as "succ Game" or
     * "cancel".
     */
    private final List<String> heard = listener.heard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.setupActivity(Activity.class);
        // WeChat is installed at the timeline version by default, so moments shares go through
        // unless a test installs a lower level.
        installWeChat(app, ShareWechat.TIMELINE_SUPPORTED_VERSION);
    }

    /** The WeChat app, at that API level, in the package manager. */
    public static void installWeChat(Application app, int api) {
        PackageInfo wx = new PackageInfo();
        wx.packageName = WXAPIFactory.WX_PACKAGE;
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = WXAPIFactory.WX_PACKAGE;
        wx.applicationInfo.metaData = new Bundle();
        // The supported API level sits in the package's application metadata under the SDK's
        // META_SUPPORT_API key; the moments test calls this again with a lower level.
        wx.applicationInfo.metaData.putInt(WXAPIFactory.META_SUPPORT_API, api);
        shadowOf(app.getPackageManager()).installPackage(wx);
    }

    /** The share's start: FNShareImpl sends the item to the WeChat app; null when nothing was sent. */
    private Intent share(String target, String title, String desc, String link) {
        FNShareItem item = new FNShareItem();
        item.title = title;
        item.desc = desc;
        item.link = link;
        return share(target, item);
    }

    private Intent share(String target, FNShareItem item) {
        // The key is set and init runs again on every call, so each share starts from the same
        // configuration; the key comes back in the request's content extra.
        FNShareConfig.wxAppKey = "wxkey";
        impl.init(game);
        impl.share(game, target, item, listener);
        Intent sent = shadowOf(app).getNextStartedActivity();
        // Started activities not addressed to the WeChat package are drained and skipped; when
        // nothing reaches WeChat, as with a refused share, the loop ends on null.
        while (sent != null && !WXAPIFactory.WX_PACKAGE.equals(sent.getPackage())) {
            sent = shadowOf(app).getNextStartedActivity();
        }
        return sent;
    }

    private Intent shareText(String title, String text) {
        return share("wechat_friends", title, text, null);
    }

    /** The WeChat app's answer to a request, as it arrives at the game's handler activity. */
    private FNWXHandlerActivity answer(Intent request, String transaction, int errCode) {
        // The reply goes to the package named in the request's caller extra, at its
        // wxapi.WXEntryActivity, the way the WeChat app addresses it.
        String pkg = request.getStringExtra("_mmessage_caller");
        Intent reply = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                .putExtra("_mmessage_sdkVersion", WXAPIFactory.SDK_VERSION)
                .putExtra("_mmessage_content", "answer")
                .putExtra("_wxapi_command_type", request.getIntExtra("_wxapi_command_type", 0))
                .putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_baseresp_transaction", transaction);
        // The manifest must declare WXEntryActivity as an alias targeting FNWXHandlerActivity;
        // otherwise targetActivity is not the handler and this fails before anything starts.
        assertEquals(FNWXHandlerActivity.class.getName(),
                app.getPackageManager().resolveActivity(reply, 0).activityInfo.targetActivity);
        FNWXHandlerActivity handler = Robolectric.buildActivity(FNWXHandlerActivity.class, reply).setup().get();
        // Idling the main looper runs work the handler posts, so the listener has heard the
        // outcome by the time the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    private FNWXHandlerActivity answer(Intent request, int errCode) {
        // Echoes the request's own transaction, the normal case in which the answer matches a
        // pending share.
        return answer(request, request.getStringExtra("_wxapi_basereq_transaction"), errCode);
    }

    @Test
    public void wechatTextShareIsAnsweredThroughTheHandlerActivity() {
        Intent request = shareText("Game", "Come play");
        assertEquals(WXAPIFactory.WX_PACKAGE, request.getPackage());
        // The text object joins title and description with " | ".
        assertEquals("Game | Come play", request.getStringExtra("_wxtextobject_text"));
        assertEquals("wxkey", request.getStringExtra("_mmessage_content"));
        // Text shares carry a transaction with the fn_text_ prefix; a later test shows that a
        // reply without the fn_ prefix is ignored.
        assertTrue(request.getStringExtra("_wxapi_basereq_transaction").startsWith("fn_text_"));

        FNWXHandlerActivity handler = answer(request, 0);
        // Success finishes the handler and reports succ with the item's title.
        assertTrue(handler.isFinishing());
        assertEquals("[succ Game]", heard.toString());
    }

    @Test
    public void eachErrorCodeGivesItsOutcome() {
        // Each round is a fresh share answered with one code, heard in order: -2 is a cancel, -4 a
        // fixed authentication failure, -1 and -5 give the code with its text, and -3 gives only
        // the code.
        answer(shareText("A", "a"), -2);
        answer(shareText("B", "b"), -4);
        answer(shareText("C", "c"), -1);
        answer(shareText("D", "d"), -5);
        answer(shareText("E", "e"), -3);
        assertEquals("[cancel, fail 微信认证失败, fail 分享失败 (-1) 一般错误, fail 分享失败 (-5) 不支持, fail 分享失败 (-3)]",
                heard.toString());
    }

    @Test
    public void answersWithoutAnFnTransactionOrAlreadyAnsweredAreIgnored() {
        Intent request = shareText("A", "a");
        // A transaction without the fn_ prefix leaves the handler open and the listener silent.
        FNWXHandlerActivity foreign = answer(request, "app_text_1", 0);
        assertFalse(foreign.isFinishing());
        assertTrue(heard.isEmpty());

        // The second answer to the same transaction still closes the handler but adds no second
        // outcome.
        answer(request, 0);
        FNWXHandlerActivity again = answer(request, 0);
        assertTrue(again.isFinishing());
        assertEquals("[succ A]", heard.toString());
    }

    @Test
    public void momentsNeedANewEnoughAppAndSharesNeedTheApp() {
        Intent moments = share("wechat_moments", "T", "D", "https://game.test/x");
        // A moments share with a link sends a web object whose title is "T | D".
        assertEquals("T | D", moments.getStringExtra("_wxobject_title"));
        // One below the timeline version, the moments share is refused before anything is started,
        // so share returns null.
        installWeChat(app, ShareWechat.TIMELINE_SUPPORTED_VERSION - 1);
        assertNull(share("wechat_moments", "A", "a", null));
        // With WeChat removed even a friends share is refused; both refusals reach the listener as
        // fail with their messages.
        shadowOf(app.getPackageManager()).deletePackage(WXAPIFactory.WX_PACKAGE);
        assertNull(share("wechat_friends", "B", "b", null));
        assertEquals("[fail 您的微信版本不支持分享到微信朋友圈, fail 您未安装微信]", heard.toString());
    }

    /** The app's answer to a jump to an official account's profile closes the handler screen. */
    @Test
    public void bizProfileJumpAnswerClosesTheHandler() {
        // For JumpToBiz the item's title carries the account's user name, sent as the bizprofile
        // user extra.
        Intent request = share(FNShareImpl.JumpToBiz, "gameaccount", "from the game", null);
        assertEquals("gameaccount", request.getStringExtra("_wxapi_bizprofile_user"));
        assertTrue(answer(request, 0).isFinishing());
    }

    /** An image share's thumbnail is exactly 144×144, from a square image or the centre of a wider one. */
    @Test
    public void imageThumbnailsAreTheAskedSquare() throws IOException {
        // One square image and one wider 320×240 image are written as PNG files, and each must
        // give a 144×144 thumbnail.
        for (int[] size : new int[][] {{200, 200}, {320, 240}}) {
            File file = new File(app.getFilesDir(), size[0] + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            FNShareItem item = new FNShareItem();
            item.imagePath = file.getPath();
            byte[] thumb = share("wechat_friends", item).getByteArrayExtra("_wxobject_thumbdata");
            Bitmap shown = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            // The file name is the assertion message, so a failure names the source size.
            assertEquals(file.getName(), "144x144", shown.getWidth() + "x" + shown.getHeight());
        }
        // a caller's bitmap that is already the size is not recycled; a clipped resize is the asked size
        Bitmap square = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        ImageUtil.getBitmapByteArrayFit32k(square);
        assertFalse(square.isRecycled());
        // A 2:1 source of 400×200 with clipping on must still come out 100×100 rather than keep
        // its 2:1 shape.
        Bitmap clipped = ImageUtil.resizeImage0(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 100, true);
        assertEquals("100x100", clipped.getWidth() + "x" + clipped.getHeight());
    }

    /** With GET_TASKS the share watches WeChat: its share screen, then its main screen, is a success. */
    @Test
    public void onlyTheFirstResultPasses() throws InterruptedException {
        // Granting GET_TASKS lets the share read the running tasks, which this ActivityManager
        // shadow fills with one WeChat task.
        shadowOf(app).grantPermissions("android.permission.GET_TASKS");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(WXAPIFactory.WX_PACKAGE, "com.tencent.mm.ui.transmit.SendAppMessageWrapperUI");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Intent request = shareText("A", "a");
        // Real time passes so the watcher sees WeChat's share screen before the top activity
        // becomes its launcher screen.
        Thread.sleep(1200);
        top.topActivity = new ComponentName(WXAPIFactory.WX_PACKAGE, "com.tencent.mm.ui.LauncherUI");
        // Polls for up to 300 × 10 ms, about 3 s, idling the main looper each time, until the
        // watcher's success is heard.
        for (int i = 0; i < 300 && heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This later cancel answer adds nothing, because a result for the share was already
        // delivered.
        answer(request, -2);
        assertEquals("[succ A]", heard.toString());
    }
}
