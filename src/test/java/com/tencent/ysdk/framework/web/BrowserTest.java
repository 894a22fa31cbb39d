package com.tencent.ysdk.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.lanvelor.fnsdk.R;
import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.web.browser.BrowserManager;
import com.tencent.ysdk.framework.web.browser.BrowserPresenter;
import com.tencent.ysdk.framework.web.browser.BrowserView;
import com.tencent.ysdk.framework.web.util.UrlLauncher;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private Activity activity;
    private android.webkit.WebView web;

    /** The game's settings: its manifest's application meta-data. */
    public static void settings(Context app, String... keysAndValues) {
        // Arguments alternate key and value; the new bundle replaces the package's whole
        // meta-data, so keys set earlier are dropped.
        Bundle metaData = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            metaData.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    @Before
    public void setUp() {
        // create returns the same presenter until the panel closes, so any one left from another
        // test is released first.
        BrowserManager.release();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        settings(activity, "QQ_APP_ID", "1101", "WX_APP_ID", "wx77");
        YsdkContext.getInstance().init(activity);
    }

    private BrowserView panel() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Returns the panel found among the window manager's views, or null once it has been
        // removed.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (v instanceof BrowserView) {
                return (BrowserView) v;
            }
        }
        return null;
    }

    private ShadowWebView page() {
        // The WebView is the first child of the panel's web view container; it is kept in web for
        // the calls below.
        web = (android.webkit.WebView) panel().getWebView().getChildAt(0);
        return shadowOf(web);
    }

    @Test
    public void qqPageOpensPanelWithCookiesAndBridge() {
        // Login type 2 with openid o1 and token t1; the cookies below read pf=2, logintype=WX and
        // the WX_APP_ID value.
        UserApi.getInstance().saveLoginRecord(new UserLoginRet(2, "o1", "t1"));
        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("k", "v");
        // portrait_width=80 sets the container to 80 percent of screen width; for example, 1000 px
        // gives 800.
        String url = "https://game.qq.com/h5?portrait_width=80&portrait_height=50";
        UrlLauncher.openUrl(activity, url, cookies);

        View container = panel().findViewById(R.id.com_tencent_ysdk_icon_h5_container);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 80 / 100,
                container.getLayoutParams().width);
        assertEquals(View.VISIBLE, panel().findViewById(R.id.com_tencent_ysdk_icon_h5_xx).getVisibility());
        String sent = CookieManager.getInstance().getCookie(url);
        for (String c : new String[]{"k=v", "pf=2", "logintype=WX", "openid=o1", "access_token=t1", "appid=wx77"}) {
            assertTrue(sent, sent.contains(c));
        }
        ShadowWebView page = page();
        assertEquals(url, page.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("YSDKVersion/1.0.0/GameIcon/1/JVersion/1.1.0"));
        assertFalse(web.getSettings().getAllowFileAccess());

        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "jsb://nosuch/3/cb?a=1"));
        assertEquals("cb({\"result\":-1,\"data\":\"no such method\",\"method\":\"nosuch\",\"seqid\":3})",
                page.getLastEvaluatedJavascript());
        // The same call form is also taken from a console message.
        page.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("jsb://other/4/cb2", "", 0, ConsoleMessage.MessageLevel.LOG));
        assertTrue(page.getLastEvaluatedJavascript().startsWith("cb2({\"result\":-1"));
    }

    @Test
    public void otherPageGetsNoLoginCookiesNorBridge() {
        UserApi.getInstance().saveLoginRecord(new UserLoginRet(1, "o2", "t2"));
        String url = "https://example.com/page";
        UrlLauncher.openUrlSimple(activity, url);
        // On this host no cookies are set, neither the caller's nor the login ones.
        assertNull(CookieManager.getInstance().getCookie(url));

        ShadowWebView page = page();
        WebViewClient client = page.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "jsb://nosuch/1/cb"));
        assertNull(page.getLastEvaluatedJavascript());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));

        // another scheme goes to the app store (no app handles it here: the store page)
        ShadowActivity game = shadowOf(activity);
        // Drains any earlier started activity, so the next read shows the one from this step.
        game.getNextStartedActivity();
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/x"));
        // No app handles the other scheme, so the app store page opens in its place.
        assertTrue(game.getNextStartedActivity().getDataString().startsWith("http://app.qq.com/"));
        // a download link is opened by intent
        page.getDownloadListener().onDownloadStart("https://example.com/a.apk", "", "", "", 1);
        assertEquals("https://example.com/a.apk", game.getNextStartedActivity().getDataString());
    }

    @Test
    public void closeButtonTapOutsideAndBackClose() {
        final int[] closed = {0};
        BrowserPresenter presenter = BrowserManager.create(activity, 0, 0);
        presenter.setListener(() -> closed[0]++);
        presenter.loadUrl("https://game.qq.com/", null);
        // no login record: QQ's
        String sent = CookieManager.getInstance().getCookie("https://game.qq.com/");
        // With no login record, pf=0, MOBILEQ and the QQ_APP_ID value 1101 are sent.
        assertTrue(sent, sent.contains("pf=0") && sent.contains("logintype=MOBILEQ") && sent.contains("appid=1101"));
        // default size: 90% x 70% in portrait
        View container = panel().findViewById(R.id.com_tencent_ysdk_icon_h5_container);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels * 90 / 100,
                container.getLayoutParams().width);
        // While the panel is open, create returns the same presenter.
        assertSame(presenter, BrowserManager.create(activity, 0, 0));

        // A tap on the container leaves the panel open; the close button calls the listener once
        // and removes it.
        container.performClick();
        assertEquals(0, closed[0]);
        panel().findViewById(R.id.com_tencent_ysdk_icon_h5_xx).performClick();
        assertEquals(1, closed[0]);
        assertNull(panel());

        // After closing, create makes a new presenter; a tap on the panel outside the container
        // closes it.
        BrowserPresenter second = BrowserManager.create(activity, 0, 0);
        assertNotSame(presenter, second);
        second.loadUrl("https://game.qq.com/", null);
        panel().performClick();
        assertNull(panel());

        BrowserManager.create(activity, 0, 0).loadUrl("https://game.qq.com/", null);
        // A back key press closes the third panel.
        panel().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(panel());
    }

    @Test
    public void floatMenuTakesPanelWidthWithoutClose() {
        UrlLauncher.openUrlSimple(activity, "https://game.qq.com/");
        BrowserView view = panel();
        view.setMenuType(BrowserManager.MenuType.FLOAT_MENU);
        view.show();
        // With the float menu, the panel takes the container's width and hides the close button.
        assertEquals(view.findViewById(R.id.com_tencent_ysdk_icon_h5_container).getLayoutParams().width,
                view.getLayoutParams().width);
        assertEquals(View.GONE, view.findViewById(R.id.com_tencent_ysdk_icon_h5_xx).getVisibility());
    }

    @Test
    public void loadErrorShowsErrorPageThatRetries() {
        UrlLauncher.openUrlSimple(activity, "https://game.qq.com/");
        ShadowWebView page = page();
        // Error -2 on a later URL shows the error page and hides the WebView; a tap hides the page
        // and reloads that URL.
        page.getWebViewClient().onReceivedError(web, -2, "offline", "https://game.qq.com/b");
        View error = panel().findViewById(R.id.com_tencent_ysdk_icon_errorpage);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, panel().getWebView().getVisibility());

        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, panel().getWebView().getVisibility());
        assertEquals("https://game.qq.com/b", page.getLastLoadedUrl());
    }

    @Test
    public void fileChooserIsAnsweredThroughActivityResult() {
        UrlLauncher.openUrlSimple(activity, "https://game.qq.com/");
        WebChromeClient chrome = page().getWebChromeClient();
        final Uri[][] chosen = new Uri[1][];
        // The chooser starts an activity for result with request code 51426, whose answer comes
        // back through BrowserManager.onActivityResult.
        chrome.onShowFileChooser(web, value -> chosen[0] = value, null);
        assertEquals(51426, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Uri file = Uri.parse("content://files/1");
        BrowserManager.onActivityResult(51426, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);

        chrome.onShowFileChooser(web, value -> chosen[0] = value, null);
        // A cancel gives the callback null.
        BrowserManager.onActivityResult(51426, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void appStoreOpensUrlWhenAnAppHandlesIt() {
        UrlLauncher.openUrlSimple(activity, "tmast://appdetails?pname=x");
        assertEquals("请下载应用宝后重试", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("http://app.qq.com/#id=detail&appid=APP_ID_PLACEHOLDER", store.getDataString());

        ComponentName storeApp = new ComponentName("com.example.store", "com.example.store.Main");
        // An activity with a VIEW filter for tmast now handles the URL, so openAppStore sends it
        // there and no second toast appears.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(storeApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tmast");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(storeApp, filter);
        UrlLauncher.openAppStore(activity, "tmast://appdetails?pname=y");
        assertEquals("tmast://appdetails?pname=y",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
