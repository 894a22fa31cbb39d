/*
 * Checks what StatisticsManager sends to UserAction.onUserAction when a patch task is reported.
 * Tasks come from createTask, get their fields filled in and go to reportTask. Each test then
 * reads UserAction.lastParams and lastSuccess, which hold the last event reported. One test drives
 * a successful task whose patch file is a real zip, and the other drives a failed task with
 * algorithm 64. Both go through the single instance returned by getInstance.
 */
package com.tencent.yybsdk.apkpatch.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.beacon.event.UserAction;
import com.tencent.yybsdk.apkpatch.SdkConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsSuccessFields() throws Exception {
        SdkConfig.appId = "demo";
        // With null params createTask still returns a task. Its id is the app id, an underscore,
        // then two runs of digits joined by a hyphen.
        assertTrue(StatisticsManager.getInstance().createTask(null).mTaskId.matches("demo_\\d+-\\d+"));

        PatchTaskParams params = new PatchTaskParams();
        params.mTaskId = "t1";
        params.mPackageName = "com.game";
        params.mUrl = "http://host/x.patch32";
        params.mPatchStartTime = 1700000000000L;
        params.mDownloadRetryCounter = 2;
        // No mAlgorithm is set here, yet B27 is later expected to be 32.
        PatchTaskInfo info = StatisticsManager.getInstance().createTask(params);
        assertEquals("com.game", info.mPackageName);

        File apk = tmp.newFile();
        // A zip with one empty entry and no comment, so the end record is exactly the last 22
        // bytes.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("a"));
        }
        info.mPatchApkPath = apk.getPath();
        // the server's MD5 of the bytes in front of the central directory (no signing block here)
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The end record's field at offset 16 is the central directory's start offset, read
        // little-endian.
        int centralDirectory = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(bytes.length - 22 + 16);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Arrays.copyOf(bytes, centralDirectory));
        // Zero-padded to 32 lowercase hex digits, so a digest with leading zero bits keeps full
        // length; B38 must echo this string exactly.
        info.mSrvEocdCutMd5 = String.format("%032x", new BigInteger(1, md5));
        // These times give the expected B46 of 150 (250 - 100) and B47 of 200 (250 - 50).
        info.mStartTime = 100;
        info.mEndTime = 250;
        info.mDownloadEndTime = 50;
        StatisticsManager.getInstance().reportTask(info);

        Map<String, String> sent = UserAction.lastParams;
        assertTrue(UserAction.lastSuccess);
        List<String> keys = new ArrayList<>(sent.keySet());
        assertEquals("B1", keys.get(0));
        // The map must keep insertion order. B45 must also be present, since indexOf returns -1
        // for a missing key and the check would then fail.
        assertTrue(keys.indexOf("B38") < keys.indexOf("B45"));
        assertEquals("t1", sent.get("B1"));
        assertEquals("2", sent.get("B15"));
        assertEquals("32", sent.get("B27"));
        assertEquals(info.mSrvEocdCutMd5, sent.get("B38"));
        assertEquals("150", sent.get("B46"));
        assertEquals("200", sent.get("B47"));
        assertEquals("1", sent.get("B49"));
        // A successful report leaves out the error message B26 and the failure-only keys B50 and
        // B58.
        assertFalse(sent.containsKey("B50") || sent.containsKey("B58") || sent.containsKey("B26"));
    }

    @Test
    public void reportsFailureAndAlgorithm64Fields() {
        PatchTaskInfo info = StatisticsManager.getInstance().createTask(null);
        info.mResultCode = 3;
        info.mErrorCode = -39;
        info.mAlgorithm = 64;
        // 1200 characters, which B26 is expected to cut to 1000.
        info.mEncodeMsg = "m".repeat(1200);
        info.mFilesDir = tmp.getRoot().getPath();
        StatisticsManager.getInstance().reportTask(info);

        Map<String, String> sent = UserAction.lastParams;
        assertFalse(UserAction.lastSuccess);
        assertEquals(1000, sent.get("B26").length());
        assertEquals("64", sent.get("B27"));
        // The prefix MD5 and the two durations are not sent for this failed task.
        for (String key : new String[] {"B38", "B46", "B47", "B49"}) {
            assertFalse(key, sent.containsKey(key));
        }
        for (String key : new String[] {"B50", "B51", "B52", "B54", "B55", "B56", "B58"}) {
            assertTrue(key, sent.containsKey(key));
        }
    }
}
