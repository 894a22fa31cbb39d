/*
 * Robolectric tests drive FNSpecialAdapterYYB.invoke with command strings, as a game would, and
 * check what Listener heard, which intents went out and what state FNAdapterYYB kept. setUp keeps
 * a fixed order: activity, app ids, YsdkContext, then the special adapter with a fresh
 * FNAdapterYYB. The test plays the outside parties. It feeds QQ results to
 * YSDKApi.onActivityResult, builds FNWXHandlerActivity from WeChat-style answer intents, and runs
 * a PcLoginServer for the FN server. Static config fields are set inside try and reset in finally,
 * so later tests see the defaults.
 */
package com.lanvelor.fnsdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;

import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.RecordingShareListener;
import com.lanvelor.fnsdk.share.wechat.FNWXHandlerActivity;
import com.lanvelor.fnsdk.share.wechat.ShareWechat;
import com.lanvelor.fnsdk.share.wechat.ShareWechatTest;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.web.BrowserTest;
import com.tencent.ysdk.framework.web.jsbridge.YYBJsBridgeProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.PcLoginServer;

/**
 * The channel plug-in's special commands on the platform SDK, as a game runs them: the platform is
 * initialised, then the adapters; the test plays the QQ and WeChat apps and the FN server.
 */
@RunWith(RobolectricTestRunner.class)
public class YybPlatformTest {
    private Activity game;
    private FNAdapterYYB adapter;
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh special adapter
     * and listener.
     */
    private final FNSpecialAdapterYYB special = new FNSpecialAdapterYYB();
    private final Listener listener = new Listener();
    /**
     * Command callbacks and share callbacks both land in this one list, in the order they arrive.
     */
    private final List<String> heard = listener.heard;

    /** The game's callbacks: a command's, and a share's as RecordingShareListener records it. */
    private static class Listener extends RecordingShareListener implements SsjjFNListener {
        @Override
        public void onCallback(int code, String message, SsjjFNParams params) {
            // Example: code 0, an empty message and openid o1 give "0 /o1"; null params give just
            // "code message".
            heard.add(code + " " + message + (params == null ? "" : "/" + params.get("openid")));
        }
    }

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(Activity.class);
        // Key and value pairs; the QQ id "1101" is checked later in the login intent.
        BrowserTest.settings(game, "QQ_APP_ID", "1101", "WX_APP_ID", "wx77");
        YsdkContext.getInstance().init(game);
        adapter = new FNAdapterYYB();
        special.init(game, adapter);
    }

    private void invoke(String cmd, SsjjFNParams params) {
        special.invoke(game, cmd, params, listener);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper so posted
     * callbacks run. It returns quietly when time runs out, and the next assertion on heard then
     * fails.
     */
    private void awaitHeard(int size) throws InterruptedException {
        for (int i = 0; i < 500 && heard.size() < size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void qqLoginFallsBackToTheAppThenLogsInFromTheRecord() {
        // With no saved login, the first call reports "-3 no valid login record" and marks the
        // token invalid, so the second call goes to the QQ app.
        invoke("login_qq", null);
        assertTrue(adapter.isAccessTokenInvalid);
        invoke("login_qq", null);
        ShadowActivity.IntentForResult sent = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Tencent.ACTION_LOGIN, sent.intent.getAction());
        assertEquals("1101", sent.intent.getStringExtra("app_id"));
        // Plays the QQ app's successful answer carrying openid o1.
        YSDKApi.onActivityResult(sent.requestCode, Activity.RESULT_OK, new Intent().putExtra("result", "complete")
                .putExtra("response", "{\"ret\":0,\"openid\":\"o1\",\"access_token\":\"t1\"}"));
        assertEquals(FNAdapterYYB.LOGINTYPE_QQ, adapter.mLoginType);
        // A successful login stores the first-login time under "flogin" in the "fngdt"
        // preferences.
        assertTrue(game.getSharedPreferences("fngdt", 0).getLong("flogin", 0) > 0);

        invoke("yybQueryMyInfo", null);
        invoke("login_qq", null);
        // With a valid record, the third login_qq answers from it and no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, adapter.invokeLoginCount);
        // After the first failure, there is one "0 /o1" each for the QQ answer, the info query and
        // the login from the record.
        assertEquals("[-3 no valid login record/, 0 /o1, 0 /o1, 0 /o1]", heard.toString());
    }

    @Test
    public void weixinLoginIsAnsweredThroughTheWeChatEntry() {
        // Installs a WeChat package at the version where timeline sharing is supported.
        ShareWechatTest.installWeChat(game.getApplication(), ShareWechat.TIMELINE_SUPPORTED_VERSION);
        // Marks the token invalid so the command sends a request to the WeChat app.
        adapter.isAccessTokenInvalid = true;
        invoke("login_weixin", null);
        Intent request = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        // Given an answer at creation, the handler screen passes it on and finishes at once.
        assertTrue(Robolectric.buildActivity(FNWXHandlerActivity.class, weixinAnswer(request, "w1")).setup().get().isFinishing());
        assertEquals(FNAdapterYYB.LOGINTYPE_WX, adapter.mLoginType);

        // The next answer reaches the handler screen while it is still open.
        adapter.isAccessTokenInvalid = true;
        invoke("login_weixin", null);
        request = shadowOf(game.getApplication()).getNextStartedActivity();
        // Created with an empty intent, the handler has nothing to pass on and stays open until
        // newIntent brings the answer.
        ActivityController<FNWXHandlerActivity> open = Robolectric.buildActivity(FNWXHandlerActivity.class, new Intent()).setup();
        assertFalse(open.get().isFinishing());
        assertTrue(open.newIntent(weixinAnswer(request, "w2")).get().isFinishing());
        assertEquals("[0 /w1, 0 /w2]", heard.toString());
    }

    /** The WeChat app's sign-in answer to the request, as it arrives at the game's WeChat entry. */
    private Intent weixinAnswer(Intent request, String openid) {
        // The answer copies the request's command type and returns its transaction as the response
        // transaction, so the SDK can match the answer to its request.
        return new Intent().setClassName(game, game.getPackageName() + ".wxapi.WXEntryActivity")
                .putExtra("_mmessage_sdkVersion", WXAPIFactory.SDK_VERSION)
                .putExtra("_wxapi_command_type", request.getIntExtra("_wxapi_command_type", 0))
                .putExtra("_wxapi_baseresp_transaction", request.getStringExtra("_wxapi_basereq_transaction"))
                .putExtra("_wxapi_sendauth_resp_openid", openid).putExtra("_wxapi_sendauth_resp_token", "c1");
    }

    @Test
    public void freePasswordLoginChecksEachFieldThenAsksTheServer() throws Exception {
        PcLoginServer server = new PcLoginServer();
        String address = FNFreePwdLogin.serverUrl;
        FNFreePwdLogin.serverUrl = server.url();
        // The order of keys is the order of the expected empty-field errors: each invoke runs
        // before the next key is filled, so it fails on that key.
        String[] keys = {"uid", "pcUsername", "pcVerifyCode", "roleid", "rolename", "serverid", "deviceType"};
        SsjjFNParams params = new SsjjFNParams();
        try {
            for (String key : keys) {
                invoke("set_free_password_login", params);
                params.put(key, key + "1");
            }
            // With all seven fields set, the request succeeds with 30001.
            invoke("set_free_password_login", params);
            // Eight entries: seven field errors and the success that arrives after the server
            // call.
            awaitHeard(8);
            // Same params on the same adapter: refused with the "already set" message.
            invoke("set_free_password_login", params);
            // another run of the game: the server itself refuses the code
            FNSpecialAdapterYYB restarted = new FNSpecialAdapterYYB();
            // A new adapter has no memory of the code it set, so the request reaches the server,
            // and the server refuses it.
            restarted.init(game, adapter);
            restarted.invoke(game, "set_free_password_login", params, listener);
            awaitHeard(10);
        } finally {
            // Restores the static URL and stops the server even when a call throws.
            FNFreePwdLogin.serverUrl = address;
            server.stop();
        }
        assertEquals("[30002 uid为空, 30002 设置pc端登录账号为空, 30002 设置pc端登录验证码为空, 30002 roleid为空, "
                + "30002 rolename为空, 30002 serverid为空, 30002 deviceType为空, 30001 pc端登录口令设置成功, "
                + "30002 您已经设置过该验证码，换个验证码试下, 30002 this code is already set for the account]", heard.toString());
    }

    @Test
    public void thePlatformsBridgeGetsTheGamesScreenshot() {
        // Only a registered capture listener hears "0 onCaputureImage" once the bitmap is handed
        // over.
        invoke("yyb_api_setBbsCaptureListener", null);
        SsjjFNParams shot = new SsjjFNParams();
        shot.putObj("yyb_param_captureImage_bitmap", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        invoke("yyb_api_captureImage", shot);
        com.tencent.smtt.sdk.WebView page = new com.tencent.smtt.sdk.WebView(game, null);
        // The bridge URL names callback "cb", so the result is evaluated as cb(...) on the page's
        // inner WebView.
        new YYBJsBridgeProxy(page, game).invoke("jsb://captureImage/7/cb");
        // a PNG, base64
        assertTrue(shadowOf((WebView) page.getChildAt(0)).getLastEvaluatedJavascript()
                .startsWith("cb({\"result\":0,\"data\":\"iVBORw0KGgo"));
        assertEquals("[0 onCaputureImage]", heard.toString());
    }

    @Test
    public void payFinishIsReportedOnlyOnTheFirstLoginDayWhenSoSet() {
        SsjjFNParams pay = new SsjjFNParams();
        pay.put("money", "6");
        // The first pay is logged while the first-day limit is off; the second is logged on the
        // first login day; the third, with flogin moved back, is not. That makes two log lines.
        invoke("func_logPayFinish", pay);
        FNConfigYYB.isLogPayJustFirstDay = true;
        try {
            GdtEventHelper.saveFirstLoginTime(game);
            invoke("func_logPayFinish", pay);
            // 2 × 86,400,000 ms puts the first login two days back.
            game.getSharedPreferences("fngdt", 0).edit().putLong("flogin", System.currentTimeMillis() - 2 * 86400000L).commit();
            invoke("func_logPayFinish", pay);
        } finally {
            FNConfigYYB.isLogPayJustFirstDay = false;
        }
        assertEquals(2, ShadowLog.getLogsForTag("fnsdk").stream().filter(l -> l.msg.equals("event pay finish 6")).count());
    }

    @Test
    public void localImagesGoThroughThePlatformShareWhenSoSet() throws Exception {
        ShareWechatTest.installWeChat(game.getApplication(), ShareWechat.TIMELINE_SUPPORTED_VERSION);
        File png = new File(game.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FNConfigYYB.useYYBShare = true;
        try {
            FNShareApi wx = new com.lanvelor.fnsdk.share.wechat.FNShareImpl();
            wx.init(game);
            // Moments sends scene 1 with the image bytes in the intent.
            wx.share(game, "wechat_moments", image("T", png.getPath()), listener);
            Intent toWx = shadowOf(game.getApplication()).getNextStartedActivity();
            assertEquals(1, toWx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertTrue(toWx.getByteArrayExtra("_wximageobject_imagedata").length > 0);

            FNShareApi qq = new com.lanvelor.fnsdk.share.tencent.FNShareImpl();
            qq.init(game);
            // A null title is heard as "succ FN SDK" in the list below.
            qq.share(game, "qq_zone", image(null, png.getPath()), listener);
            Intent toQq = shadowOf(game).getNextStartedActivityForResult().intent;
            assertEquals("qzone_publish", toQq.getStringExtra("share_to"));
            // QQ gets an image path that exists on disk.
            assertTrue(new File(toQq.getStringExtra("imageLocalUrl")).exists());
            // A missing image file fails, and the listener hears the file path in the message.
            qq.share(game, "qq_friends", image("T", "/no/such.png"), listener);
        } finally {
            FNConfigYYB.useYYBShare = false;
        }
        assertEquals("[succ T, succ FN SDK, fail Share fail: Couldn't find image file: /no/such.png]", heard.toString());
    }

    private static FNShareItem image(String title, String path) {
        FNShareItem item = new FNShareItem();
        item.title = title;
        item.imagePath = path;
        return item;
    }
}
