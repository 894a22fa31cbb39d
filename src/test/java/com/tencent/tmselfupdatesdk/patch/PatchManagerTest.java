/*
 * Drives PatchManager against a local HotPatchServer, with state kept in the TMSDKPrefer
 * preferences and a patch.dex in the tmsdkpatch directory. Each step is checked through the
 * strings StatReporter collects. The requested and placePatch helpers set the day's request count,
 * the last success time and a patch file with its stored md5 before getPatchInfo runs. Requests,
 * downloads and loads finish on other threads, so assertions wait through await instead of reading
 * at once.
 */
package com.tencent.tmselfupdatesdk.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.tmassistantbase.jce.GetHotSdkUpdateResponse;
import com.tencent.tmassistantbase.network.BaseEngine;
import com.tencent.tmassistantbase.stat.report.StatReporter;
import com.tencent.tmassistantbase.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.HotPatchServer;

/**
 * The hot patch from PatchManager.getPatchInfo through the hot-patch server and the download
 * service. Robolectric's DexClassLoader reads no dex and finds the entry class through its parent,
 * the test class path (the built-in entry, 3010-33); a device-like class loader, whose parent
 * holds none of the SDK, makes the load fail as a patch without a usable dex does.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private HotPatchServer server;
    private PatchManager manager;
    private SharedPreferences prefs;
    private File patchFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("TMSDKPrefer", Context.MODE_PRIVATE);
        patchFile = new File(app.getDir("tmsdkpatch", Context.MODE_PRIVATE), "patch.dex");
        server = new HotPatchServer();
        BaseEngine.serverUrl = server.url();
        // The manager is a singleton, so patchInfo, response and the collected reports left by an
        // earlier test are cleared.
        manager = PatchManager.getInstance();
        manager.patchInfo = null;
        manager.response = null;
        StatReporter.getInstance().reports.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 25 ms up to 200 times, about five seconds, then asserts once more so that a
     * condition still false fails with the given message.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static void assertReported(String... reports) throws InterruptedException {
        // Passes once all given strings have been collected, in any order and among others.
        await(Arrays.toString(reports), () -> StatReporter.getInstance().reports.containsAll(Arrays.asList(reports)));
    }

    /** The day's requests as a state: the day, how many, and minutes since the last success. */
    private void requested(String day, int times, int minutesAgo) {
        prefs.edit().putString("key_last_request_patch_day", day).putInt("key_today_request_patch_times", times)
                .putLong("key_last_request_patch_success_time", System.currentTimeMillis() - minutesAgo * 60000L).commit();
    }

    private void placePatch(String md5) throws Exception {
        Files.write(patchFile.toPath(), "dex\n035\0 patch".getBytes());
        // With null, the stored md5 matches the file just written; any other value makes stored
        // and real md5 differ.
        prefs.edit().putString("key_patch_md5", md5 != null ? md5 : FileUtil.getFileMd5(patchFile.getPath())).commit();
    }

    private GetHotSdkUpdateResponse answer(int version, int buildNo, long netType) {
        GetHotSdkUpdateResponse resp = new GetHotSdkUpdateResponse();
        // The URL points at the server's file path, and version and buildNo make up the tag such
        // as 3020-1 that the reports carry.
        resp.patchUrl = server.base() + "/file/9/p.dex";
        resp.patchSdkVersion = version;
        resp.patchBuilderNum = buildNo;
        // In the tests below, netType 0 makes the callback give up the download on the test's
        // network, while 7 lets it go ahead.
        resp.netType = netType;
        return resp;
    }

    @Test
    public void aNewerPatchIsDownloadedAndItsMd5Kept() throws Exception {
        File patch = tmp.newFile("p.dex");
        Files.write(patch.toPath(), "newer patch".getBytes());
        server.hold(patch, 3020, 1, 7);
        // No patch is loaded yet, so null comes back; the request and download end later, hence
        // the awaited reports.
        assertNull(manager.getPatchInfo(app));
        assertReported("getPatchSuccess|true|3020-1", "startPatchDownload|true|3020-1", "patchDownloadSuccess|true|3020-1");
        assertArrayEquals("newer patch".getBytes(), Files.readAllBytes(patchFile.toPath()));
        assertEquals(FileUtil.getFileMd5(patch.getPath()), prefs.getString("key_patch_md5", null));
        // This one request is the day's first, so the count is 1.
        assertEquals(1, prefs.getInt("key_today_request_patch_times", 0));
    }

    @Test
    public void aPresentPatchLoadsAndARollbackDropsIt() throws Exception {
        placePatch(null);
        // Today, one request and a success zero minutes ago send no request, so only the present
        // patch is loaded.
        requested(PatchManager.getToday(), 1, 0);
        manager.getPatchInfo(app);
        assertReported("loadPatchSuccess|true|3010-33");
        // The load runs off the calling thread; the loaded info is returned only after loading
        // turns false.
        await("loaded", () -> !manager.loading);
        PatchInfo loaded = manager.getPatchInfo(app);
        assertEquals("selfUpdate", loaded.sdkName);
        assertEquals("3.0.1", loaded.sdkVersionName);
        assertEquals(33, loaded.buildNo);

        // The server now answers with a rollback of 3010-33. A last success 11 minutes back lets a
        // request go out, unlike 9 minutes in the network test.
        server.rollBack(3010, 33);
        requested(PatchManager.getToday(), 1, 11);
        // The loaded info is still returned first; the rollback then marks it, deletes the file,
        // and the next call returns null.
        assertSame(loaded, manager.getPatchInfo(app));
        assertReported("revertPatchSuccess|true|3010-33");
        assertTrue(loaded.rolledBack);
        assertFalse(patchFile.exists());
        assertNull(manager.getPatchInfo(app));
    }

    @Test
    public void aPatchThatCannotLoadOrHasTheWrongMd5IsDeleted() throws Exception {
        // as on a device, the parent of the app's class loader holds none of the SDK
        Context device = new ContextWrapper(app) {
            // The loader's chain ends at the bootstrap loader, so no SDK class can be found
            // through it, and the load fails.
            private final ClassLoader loader = new ClassLoader(new ClassLoader(null) { }) { };

            @Override
            public Context getApplicationContext() {
                // Returning this keeps the custom loader in use even where the manager asks for
                // the application context.
                return this;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
        placePatch(null);
        requested(PatchManager.getToday(), 1, 0);
        assertNull(manager.getPatchInfo(device));
        // The failed load's report carries 0-0 as its version tag.
        assertReported("loadPatchException|true|0-0");
        await("deleted", () -> !patchFile.exists() && !manager.loading);
        assertNull(manager.getPatchInfo(device));

        // A stored md5 that differs from the file's makes getPatchInfo delete the file without
        // loading; the report gives the real md5, then the stored one.
        placePatch("0123456789abcdef0123456789abcdef");
        String md5 = FileUtil.getFileMd5(patchFile.getPath());
        assertNull(manager.getPatchInfo(app));
        assertFalse(patchFile.exists());
        assertReported("loadPatchFailWrongMd5|true|" + md5 + ",0123456789abcdef0123456789abcdef");
    }

    @Test
    public void requestsFollowTheNetworkTheDayAndTheLastSuccess() throws Exception {
        String today = PatchManager.getToday();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, no request goes out, though the stored day is old.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // 19700101 is never today, so this state would otherwise start a new day's count.
        requested("19700101", 0, 60);
        manager.getPatchInfo(app);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Only 9 minutes since the last success: too soon for a request.
        requested(today, 1, 9);
        manager.getPatchInfo(app);
        // Three requests today: no more are sent.
        requested(today, 3, 60);
        manager.getPatchInfo(app);
        // Two today and an hour since the last success: this is the one request, raising the count
        // to 3.
        requested(today, 2, 60);
        manager.getPatchInfo(app);
        await("one request", () -> server.requests.get() == 1);
        assertEquals(3, prefs.getInt("key_today_request_patch_times", 0));
        // a new day starts a new count, however recent the last success
        requested("19700101", 9, 0);
        manager.getPatchInfo(app);
        await("a new day's request", () -> server.requests.get() == 2);
        assertEquals(1, prefs.getInt("key_today_request_patch_times", 0));
        assertEquals(today, prefs.getString("key_last_request_patch_day", null));
    }

    @Test
    public void aPatchIsGivenUpWhenNotNewerOffWifiOrFailedHere() throws Exception {
        requested(PatchManager.getToday(), 1, 0);
        // Today's request is already made, so this call sends none, and every report in the list
        // below comes from the callback calls.
        manager.getPatchInfo(app);
        PatchCallback callback = new PatchCallback(manager);
        // An answer for version 3010 is given up as low version, even with buildNo 40.
        callback.onRequestSucceed(answer(3010, 40, 7));
        // Version 3020 with netType 0 is given up for the network, reported with MOBILE and 0.
        callback.onRequestSucceed(answer(3020, 1, 0));
        placePatch(null);
        PatchInfo failed = new PatchInfo();
        failed.filePath = patchFile.getPath();
        failed.sdkVersionCode = 3020;
        failed.buildNo = 1;
        // markPatchException deletes the file and reports 3020-1, and a later answer for that same
        // version is given up for exception.
        manager.markPatchException(failed);
        assertFalse(patchFile.exists());
        callback.onRequestSucceed(answer(3020, 1, 7));
        assertEquals(Arrays.asList("getPatchSuccess|true|3010-40", "giveupPatchDownloadForLowVersion|true|3010-40",
                "getPatchSuccess|true|3020-1", "giveupPatchDownloadForNettype|true|3020-1,MOBILE,0",
                "runPatchException|true|3020-1", "getPatchSuccess|true|3020-1", "giveupPatchDownloadForException|true|3020-1"),
                StatReporter.getInstance().reports);
    }

    @Test
    public void startPatchDownloadRunsOnceADayPerVersion() throws Exception {
        File patch = tmp.newFile("p.dex");
        Files.write(patch.toPath(), "patch".getBytes());
        server.hold(patch, 3020, 1, 7);
        requested(PatchManager.getToday(), 1, 0);
        manager.getPatchInfo(app);
        // The response carries the served file's md5 alongside version 3020-1.
        manager.response = answer(3020, 1, 7);
        manager.response.patchMD5 = FileUtil.getFileMd5(patch.getPath());
        PatchInfo info = new PatchInfo();
        info.sdkVersionCode = 3020;
        info.buildNo = 1;
        manager.startPatchDownload(info, server.base() + "/file/0/p.dex");
        assertReported("patchDownloadSuccess|true|3020-1");
        assertTrue(patchFile.exists());
        // A second call for the same version on the same day does nothing: after 300 ms there is
        // still one report and one file request.
        manager.startPatchDownload(info, server.base() + "/file/0/p.dex");
        Thread.sleep(300);
        assertEquals(1, StatReporter.getInstance().reports.size());
        assertEquals(1, server.fileRequests.get());
    }
}
