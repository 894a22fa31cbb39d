/*
 * Runs the self-update flow against a local UpdateServer under Robolectric. setUp builds old.apk
 * and new.apk from the test app's manifest and seeded random code, stamps old.apk with the channel
 * comment, makes it the app's source APK, and registers new.apk on the server as version 1. It
 * then initialises the CommonUpdateManager singleton with a fresh listener. The listener queues
 * each callback as "info status/method" or "state/error", expect() takes them in order with a
 * timeout, and StatReporter's report list is polled separately. Successful updates end in an
 * install intent checked by assertInstalled.
 */
package com.tencent.tmselfupdatesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.tencent.tmapkupdatesdk.ApkUpdateManager;
import com.tencent.tmassistantbase.stat.report.StatReporter;
import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;
import com.tencent.yybsdk.apkpatch.PatchBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import server.UpdateServer;

/**
 * Self-update from the game's calls through the update client, the update server, the download
 * service and the APK patch engine to the install screen. The installed APK is old.apk (carrying
 * the channel comment); the server holds new.apk as version 1 and, per test, a patch from 0.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonUpdateManagerTest {
    /**
     * This text goes into old.apk's ZIP comment and is expected on every installed APK, so the
     * channel must be carried over.
     */
    private static final String CHANNEL = "channel=1001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private UpdateServer server;
    private CommonUpdateManager manager;
    private File oldApk;
    private File newApk;
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final ITMSelfUpdateListener listener = new ITMSelfUpdateListener() {
        public void onDownloadAppStateChanged(int state, int errorCode, String errorMsg) {
            heard.add(state + "/" + errorCode);
        }

        public void onUpdateInfoReceived(TMSelfUpdateUpdateInfo info) {
            heard.add("info " + info.getStatus() + "/" + info.getUpdateMethod());
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // each test has its own data directory; the provider keeps the first one's roots otherwise
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is reported as mounted, with 1000000 blocks total, free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        byte[] manifest;
        // Both APKs reuse the running app's AndroidManifest.xml, read from its source APK before
        // sourceDir is repointed below.
        try (ZipFile resources = new ZipFile(app.getApplicationInfo().sourceDir)) {
            manifest = resources.getInputStream(resources.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        // A fixed seed makes the APKs the same on every run; the new code is the old 20000 bytes
        // with byte 100 flipped and 3000 zero bytes appended, so a patch has both a change and an
        // addition.
        byte[] code = new byte[20000];
        new Random(5).nextBytes(code);
        byte[] newCode = Arrays.copyOf(code, 23000);
        newCode[100] ^= 1;
        oldApk = tmp.newFile("old.apk");
        newApk = tmp.newFile("new.apk");
        PatchBuilder.apk(oldApk, "AndroidManifest.xml", manifest, "classes.dex", code, "assets/a.txt", "same".getBytes());
        PatchBuilder.apk(newApk, "AndroidManifest.xml", manifest, "classes.dex", newCode, "assets/a.txt", "same".getBytes(),
                "assets/b.txt", "added".getBytes());
        // The commented bytes replace old.apk's contents after it is built.
        Files.write(oldApk.toPath(), withComment(oldApk, CHANNEL));
        app.getApplicationInfo().sourceDir = oldApk.getPath();

        server = new UpdateServer();
        server.addApk(app.getPackageName(), 1, "1.1", newApk);
        ApkUpdateManager.serverUrl = server.url();
        // The reporter is a singleton, so its reports are cleared and assertReported sees only
        // this test's.
        StatReporter.getInstance().reports.clear();
        manager = CommonUpdateManager.getInstance();
        // Listeners left on the singleton from earlier tests are dropped before init2, and this
        // test's listener is added after it.
        manager.clearListeners();
        manager.init2(app, "1001", "test");
        manager.addListener(listener);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The APK's bytes with its (empty) ZIP comment replaced by comment. */
    private static byte[] withComment(File apk, String comment) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        byte[] out = Arrays.copyOf(bytes, bytes.length + text.length);
        // With an empty comment, the two-byte comment length is the file's last two bytes; the low
        // byte takes the text's length (12 for channel=1001) and the high byte stays 0, so texts
        // up to 255 bytes fit, appended right after.
        out[bytes.length - 2] = (byte) text.length;
        System.arraycopy(text, 0, out, bytes.length, text.length);
        return out;
    }

    private void expect(String... states) throws InterruptedException {
        for (String state : states) {
            // poll returns null after 30 s, which fails the comparison instead of blocking
            // forever.
            assertEquals(state, heard.poll(30, TimeUnit.SECONDS));
        }
    }

    /** Each state is reported after the listeners heard it. */
    private static void assertReported(String... reports) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about 5 s in all, since reports can arrive after the
        // listener callbacks.
        for (int i = 0; i < 100 && !StatReporter.getInstance().reports.containsAll(Arrays.asList(reports)); i++) {
            Thread.sleep(50);
        }
        assertTrue(StatReporter.getInstance().reports.containsAll(Arrays.asList(reports)));
    }

    private File downloaded(String name) {
        return new File(app.getFilesDir(), "tmassistant/" + name);
    }

    private void assertInstalled(File apk) throws Exception {
        // The installed bytes must be new.apk carrying the same channel comment as old.apk.
        assertArrayEquals(withComment(newApk, CHANNEL), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // With its path stripped, the data URI must name the install provider's authority; the
        // file is then read back through the content resolver.
        assertEquals("content://com.lanvelor.fnsdk.yybinstall", install.getData().buildUpon().path(null).toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void checkOnlyReportsAndNoUpdateEndsThere() throws Exception {
        manager.checkSelfUpdate();
        // A plain check reports the update info, status 0 and method 1, and the poll below shows
        // no download follows.
        expect("info 0/1");
        // nothing follows the answer; the wait also lets that check end before the forced one
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
        server.stop();
        // A new server with no APK registered makes the forced check report method 0, then state
        // 100 with error -15.
        server = new UpdateServer();
        ApkUpdateManager.serverUrl = server.url();
        manager.forceCheckUpdate();
        expect("info 0/0", "100/-15");
        assertReported("b_self_update_sdk_state|true|3,201,0");
    }

    @Test
    public void fullApkGetsTheChannelCommentAndIsInstalled() throws Exception {
        manager.forceCheckUpdate();
        // Info with method 1 for the full APK, then states 2, 4 and 100, all with error 0.
        expect("info 0/1", "2/0", "4/0", "100/0");
        assertInstalled(downloaded("new.apk"));
        // the finished download and the update's success are reported with their codes
        assertReported("b_self_update_sdk_state|true|4,303,0", "b_self_update_sdk_state|true|4,301,0");
    }

    @Test
    public void patchBuildsTheNewApkThroughTheEngineAndIsReused() throws Exception {
        File patch = tmp.newFile("app.patch");
        // The gzipped patch body goes from old.apk to new.apk, and the same 64 is given to the
        // body and to the server entry.
        PatchBuilder.gzip(patch, PatchBuilder.body(oldApk, newApk, 64));
        server.addPatch(app.getPackageName(), 0, 64, patch);
        manager.forceCheckUpdate();
        // With a patch offered from version 0, the method is 2.
        expect("info 0/2", "2/0", "4/0", "100/0");
        // The engine's output is named after the patch file and the package.
        File built = downloaded("app.patch_" + app.getPackageName() + "_new.apk");
        assertInstalled(built);
        // a second update finds the downloaded patch and the built APK and uses them at once
        manager.forceCheckUpdate();
        expect("info 0/2", "100/-14");
        // Still one file request, so the second update downloaded nothing.
        assertEquals(1, server.fileRequests.get());
    }

    @Test
    public void aFailingPatchOrCheckReachesTheListeners() throws Exception {
        File patch = tmp.newFile("bad.patch");
        Files.write(patch.toPath(), "not a patch".getBytes());
        server.addPatch(app.getPackageName(), 0, 0, patch);
        manager.forceCheckUpdate();
        // Bytes that are not a patch download fine (4/0), then give state 103 and finally 102 with
        // error -37.
        expect("info 0/2", "2/0", "4/0", "103/0", "102/-37");
        assertReported("b_self_update_sdk_state|false|6,401,-37");
        // With the server gone the check itself fails and reports status 1.
        server.stop();
        manager.forceCheckUpdate();
        expect("info 1/0");
    }
}
