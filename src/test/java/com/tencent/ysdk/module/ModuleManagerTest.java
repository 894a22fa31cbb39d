/*
 * Tests ModuleManager's self-checks and its loading of modules. Activities and intent filters are
 * declared on the shadow package manager, and the tests then count checker logs and toasts. setUp
 * builds a fresh activity and clears the singleton, so each test starts with no registered
 * modules. YsdkContext.init must be called after the settings change, because that call is what
 * runs the checks. The debug flag decides whether failures are only logged or also shown as
 * toasts.
 */
package com.tencent.ysdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.tencent.ysdk.framework.YsdkContext;
import com.tencent.ysdk.framework.web.BrowserTest;
import com.tencent.ysdk.module.h5game.H5GameModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    private Activity activity;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pm = shadowOf(activity.getPackageManager());
        // a fresh manager: the modules earlier tests loaded stay registered in the old one
        ReflectionHelpers.setStaticField(ModuleManager.class, "instance", null);
    }

    /**
     * Registers the activity and its filter in the shadow package manager, so both resolving an
     * intent and getActivityInfo see it; a second call with the same name replaces the info.
     */
    private void declare(String name, int orientation, int configChanges, int theme, IntentFilter filter) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = name;
        info.screenOrientation = orientation;
        info.configChanges = configChanges;
        info.theme = theme;
        pm.addOrUpdateActivity(info);
        pm.addIntentFilterForActivity(new ComponentName(info.packageName, name), filter);
    }

    /**
     * Counts the log lines under the tag whose message contains the text, so each assertion pins
     * how often one problem was reported.
     */
    private int logged(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void debugSelfCheckReportsWrongDeclarations() {
        // release environment: no check
        H5GameModule.lastCheck = null;
        // These settings carry no YSDK_DEBUG_ENV, so init runs no self-check and lastCheck keeps
        // the null set above.
        BrowserTest.settings(activity);
        YsdkContext.getInstance().init(activity);
        assertNull(H5GameModule.lastCheck);
        // debug environment, the module's activity not declared
        BrowserTest.settings(activity, "YSDK_DEBUG_ENV", "true");
        YsdkContext.getInstance().init(activity);
        // Nothing resolves the "h5test:" link yet, so the check fails; the problem is logged once
        // and no toast is shown yet.
        assertFalse(H5GameModule.lastCheck);
        assertEquals(1, logged("YSDK_CHECK", "the intent-filter of " + H5GameModule.AUTH));
        assertEquals(0, ShadowToast.shownToastCount());

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher is declared sensor-landscape. The test expects a portrait AUTH to be
        // reported and a landscape AUTH to pass.
        declare("com.lanvelor.fnsdk.Game", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, 0, 0, launcher);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("h5test");
        int keyboardAndOrientation = ActivityInfo.CONFIG_KEYBOARD_HIDDEN | ActivityInfo.CONFIG_ORIENTATION;
        declare(H5GameModule.AUTH, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, keyboardAndOrientation, 0, links);

        YsdkContext.getInstance().init(activity);
        assertFalse(H5GameModule.lastCheck);
        // The filter now matches, so three checks fail: the theme is 0, the orientation is
        // portrait, and configChanges lacks screenSize. That makes one toast each.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(
                "the theme of " + H5GameModule.AUTH + " must be Theme.Translucent.NoTitleBar"));
        assertEquals(1, logged("YSDK_CHECK", "screenOrientation of " + H5GameModule.AUTH));
        assertEquals(1, logged("YSDK_CHECK", "must be orientation|screenSize|keyboardHidden"));

        // The redeclared AUTH adds screenSize and an extra locale flag, which the check accepts.
        // It also gets the translucent theme.
        declare(H5GameModule.AUTH, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                keyboardAndOrientation | ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_LOCALE,
                android.R.style.Theme_Translucent_NoTitleBar, links);
        ModuleManager.getInstance().selfCheckAll();
        assertTrue(H5GameModule.lastCheck);
        // The toast count stays at 3, because passing checks show nothing new.
        assertEquals(3, ShadowToast.shownToastCount());

        // the framework's own declarations: the install file provider
        PackageInfo app = pm.getInternalMutablePackageInfo(activity.getPackageName());
        // With the package's providers removed, the framework's own check reports the install file
        // provider, even though the module check passes.
        app.providers = null;
        ModuleManager.getInstance().selfCheckAll();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("YYBInstallFileProvider must be declared"));
    }

    @Test
    public void modulesLoadOnceAndMissingIdsAreRefused() {
        BrowserTest.settings(activity);
        YsdkContext.getInstance().init(activity);
        ModuleManager modules = ModuleManager.getInstance();
        // The first getModule loads the module and runs init. A second call must return the same
        // object without running init again.
        ModuleBase h5 = modules.getModule("h5game");
        int inits = H5GameModule.inits;
        assertSame(h5, modules.getModule("h5game"));
        assertEquals(inits, H5GameModule.inits);

        ShadowLog.clear();
        // Each of these modules needs an id from the settings, so each returns null and logs its
        // missing id exactly once.
        assertNull(modules.getModule("user_qq"));
        assertNull(modules.getModule("user_wx"));
        assertNull(modules.getModule("pay"));
        assertEquals(1, logged("YSDK_CHECK", "QQ_APP_ID is not set"));
        assertEquals(1, logged("YSDK_CHECK", "WX_APP_ID is not set"));
        assertEquals(1, logged("YSDK_CHECK", "OFFER_ID is not set"));

        // a failed load is tried again; with the id set the class itself is looked up
        BrowserTest.settings(activity, "OFFER_ID", "1450");
        YsdkContext.getInstance().init(activity);
        ShadowLog.clear();
        // With OFFER_ID set, the id check passes and the class is looked up by name. The test
        // expects that lookup and its failure to be logged, and getModule still returns null.
        assertNull(modules.getModule("pay"));
        assertEquals(1, logged("ModuleManager", "loadModuleByClassName:pay"));
        assertEquals(0, logged("YSDK_CHECK", "OFFER_ID is not set"));
        assertEquals(1, logged("ModuleManager", "PayModuleload failed."));
    }
}
