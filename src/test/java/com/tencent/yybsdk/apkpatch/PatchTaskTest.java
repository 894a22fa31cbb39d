/*
 * Runs PatchTask end to end on a pair of APKs built from a fixed seed, with patches made by
 * PatchBuilder in merge (32) and bsdiff (64) form. Each test checks the statuses and percents a
 * Recorder collects and compares the output byte for byte with the expected APK. It also checks
 * what stays in the patch's folder. A paused run saves progress in the shared ProgressStore, and a
 * second task given the same params resumes from it. Failures must clear that progress and delete
 * the output.
 */
package com.tencent.yybsdk.apkpatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.tencent.yybsdk.apkpatch.storage.progress.ProgressStore;
import com.tencent.yybsdk.apkpatch.stream.PatchInputStream;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PatchTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One store per test, so a paused run's saved progress is there for the resumed task.
     */
    private final ProgressStore store = new ProgressStore();

    /** Records what the task tells its listener; pauses the task at the first progress when asked. */
    static class Recorder implements PatchListener {
        /**
         * These lists can be read safely while the task is still adding to them.
         */
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        final List<Integer> percents = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile int errCode;
        PatchTask pauseOnProgress;
        GatedStream gate;

        @Override
        public void onStatusChanged(PatchTaskParams params, int status, int errCode, String errMsg) {
            statuses.add(status);
            this.errCode = errCode;
            // In these tests, 4 (paused), 7 (done) and 8 (failed) are the final statuses; 2 is the
            // first one reported.
            if (status >= 4) {
                done.countDown();
            }
        }

        @Override
        public void onProgressChanged(PatchTaskParams params, int percent) {
            percents.add(percent);
            // The task is paused first, then the gate opens, so the patch thread that resumes
            // reading already sees the pause.
            if (pauseOnProgress != null) {
                pauseOnProgress.pause();
                gate.open.countDown();
            }
        }

        /**
         * Waits up to 20 seconds for a final status and returns the last status reported.
         */
        int finalStatus() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return statuses.get(statuses.size() - 1);
        }
    }

    /** Holds the patch thread at a byte position until the listener has paused the task. */
    static class GatedStream extends PatchInputStream {
        final CountDownLatch open = new CountDownLatch(1);
        final long gateAt;

        GatedStream(String path, long gateAt) throws IOException {
            super(path);
            this.gateAt = gateAt;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Reads at or past gateAt wait until the gate opens. After a 20-second timeout they go
            // on anyway, because await's result is ignored.
            if (getPosition() >= gateAt) {
                try {
                    open.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return super.read(b, off, len);
        }
    }

    File oldApk;
    File newApk;

    @Before
    public void apks() throws Exception {
        // Mounted storage with plenty of free blocks lets the task's space check pass;
        // failuresCleanUp shrinks it for the -2 case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        Random random = new Random(7);
        // A folder, a small deflated text and a stored 3000-byte file. All three are the same in
        // both APKs, so the patch copies or marks them.
        List<Object> oldList = new ArrayList<>(Arrays.asList("META-INF/", new byte[0], "a.txt", "hello hello".getBytes(), "s/x.so", bytes(random, 3000)));
        List<Object> newList = new ArrayList<>(oldList);
        // Eight entries grow. Old entry i has 3000+500i bytes, and the new one appends 2000-100i
        // random bytes and flips one bit at 10i. For i=2 that is 4000 bytes growing to 5800, with
        // byte 20 changed. Entry 5 is stored.
        for (int i = 0; i < 8; i++) {
            byte[] old = bytes(random, 3000 + 500 * i);
            byte[] changed = Arrays.copyOf(old, old.length + 2000);
            System.arraycopy(bytes(random, 2000 - 100 * i), 0, changed, old.length, 2000 - 100 * i);
            changed[10 * i] ^= 1;
            String name = (i == 5 ? "s/" : "res/") + i + ".bin";
            oldList.addAll(Arrays.asList(name, old));
            newList.addAll(Arrays.asList(name, changed));
        }
        // gone.txt exists only in the old APK and new.txt only in the new one, so one entry is
        // dropped and one arrives inline.
        oldList.addAll(Arrays.asList("gone.txt", "gone".getBytes()));
        newList.addAll(Arrays.asList("new.txt", "new entry".getBytes()));
        oldApk = tmp.newFile("old.apk");
        newApk = tmp.newFile("expected.apk");
        PatchBuilder.apk(oldApk, oldList.toArray());
        PatchBuilder.apk(newApk, newList.toArray());
    }

    private static byte[] bytes(Random random, int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    private PatchTaskParams params(File dir, File patch, int algorithm) throws IOException {
        PatchTaskParams params = new PatchTaskParams();
        params.taskId = "t" + algorithm;
        params.oldApkPath = oldApk.getPath();
        params.newApkPath = new File(dir, "new.apk").getPath();
        params.algorithm = (short) algorithm;
        params.patchStream = new PatchInputStream(patch.getPath());
        return params;
    }

    private File patch(File dir, int algorithm) throws Exception {
        File patch = new File(dir, "p.patch");
        PatchBuilder.gzip(patch, PatchBuilder.body(oldApk, newApk, algorithm));
        return patch;
    }

    private void assertBuilt(PatchTaskParams params) throws Exception {
        assertArrayEquals(Files.readAllBytes(newApk.toPath()), Files.readAllBytes(new File(params.newApkPath).toPath()));
        // Only the output and the patch may remain in the folder afterwards.
        assertEquals(Arrays.asList("new.apk", "p.patch"), sorted(new File(params.newApkPath).getParentFile()));
    }

    private static List<String> sorted(File dir) {
        List<String> names = Arrays.asList(dir.list());
        Collections.sort(names);
        return names;
    }

    @Test
    public void mergePatchBuildsNewApk() throws Exception {
        File dir = tmp.newFolder();
        PatchTaskParams params = params(dir, patch(dir, 32), 32);
        Recorder listener = new Recorder();
        assertEquals(7, new PatchTask(params, listener, store).call());
        assertEquals(7, listener.finalStatus());
        assertEquals(2, (int) listener.statuses.get(0));
        // The merge run is expected to report exactly 25, 50 and 75.
        assertEquals(Arrays.asList(25, 50, 75), listener.percents);
        assertBuilt(params);
    }

    @Test
    public void bsdiffPatchBuildsNewApk() throws Exception {
        File dir = tmp.newFolder();
        PatchTaskParams params = params(dir, patch(dir, 64), 64);
        Recorder listener = new Recorder();
        PatchTask task = new PatchTask(params, listener, store);
        assertEquals(7, task.call());
        assertEquals(7, listener.finalStatus());
        // One progress report for each of the eight bsdiff tasks, which are the changed entries
        // that exist in both APKs.
        assertEquals(8, listener.percents.size());
        assertEquals(64, task.patchInfo.mAlgorithm);
        assertBuilt(params);
    }

    /** A run that the listener pauses at its first progress, before it reads half the patch. */
    private PatchTaskParams pausedRun(File dir, File patch, int algorithm) throws Exception {
        PatchTaskParams params = params(dir, patch, algorithm);
        Recorder listener = new Recorder();
        PatchTask task = new PatchTask(params, listener, store);
        listener.pauseOnProgress = task;
        listener.gate = new GatedStream(patch.getPath(), patch.length() / 2);
        params.patchStream = listener.gate;
        assertEquals(4, task.call());
        assertEquals(4, listener.finalStatus());
        return params;
    }

    @Test
    public void pausedPatchesResume() throws Exception {
        for (int algorithm : new int[] {32, 64}) {
            File dir = tmp.newFolder();
            File patch = patch(dir, algorithm);
            PatchTaskParams params = pausedRun(dir, patch, algorithm);
            PatchProgress saved = store.loadProgress(params);
            assertNotNull(saved);
            // Merge progress counts finished entries. Bsdiff progress records procedure 1 and a
            // position in the new data.
            assertTrue(algorithm == 32 ? saved.successEntryCount > 0 : saved.procedure == 1 && saved.bsdiffNewPosition > 0);

            // The paused stream is spent, so the resumed task gets a fresh stream on the same
            // patch. The same params let the store find the saved progress.
            params.patchStream = new PatchInputStream(patch.getPath());
            Recorder resumed = new Recorder();
            assertEquals(7, new PatchTask(params, resumed, store).call());
            assertEquals(7, resumed.finalStatus());
            assertBuilt(params);
        }
    }

    /**
     * A merge resumed on a patch cut short inside the entries it skips fails there (-24); every
     * entry of this new APK is new, so the skipped ones carry data in the patch.
     */
    @Test
    public void resumeThatCannotSkipFails() throws Exception {
        List<Object> added = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            added.addAll(Arrays.asList("n" + i + ".bin", bytes(new Random(i), 4000)));
        }
        PatchBuilder.apk(newApk, added.toArray());
        File dir = tmp.newFolder();
        File patch = patch(dir, 32);
        PatchTaskParams params = pausedRun(dir, patch, 32);
        byte[] bytes = Files.readAllBytes(patch.toPath());
        // Cutting the patch to an eighth leaves too little to skip past the entries already
        // written.
        Files.write(patch.toPath(), Arrays.copyOf(bytes, bytes.length / 8));
        params.patchStream = new PatchInputStream(patch.getPath());
        Recorder resumed = new Recorder();
        assertEquals(8, new PatchTask(params, resumed, store).call());
        assertEquals(8, resumed.finalStatus());
        assertEquals(-24, resumed.errCode);
    }

    @Test
    public void failuresCleanUp() throws Exception {
        // Each case holds the expected error, plus a byte index and a value to set. Byte 0 breaks
        // the magic (-6), and byte 3 makes the version 4 (-7). Byte 5 makes the algorithm 16 or 96
        // (-8).
        int[][] cases = {{-6, 0, 0x12}, {-7, 3, 4}, {-8, 5, 16}, {-8, 5, 96}, {-37}, {-4}, {-2}, {-48}};
        for (int[] c : cases) {
            File dir = tmp.newFolder();
            File patch = new File(dir, "p.patch");
            int algorithm = c[0] == -48 ? 64 : 32;
            byte[] body = PatchBuilder.body(oldApk, newApk, algorithm);
            if (c.length > 1) {
                body[c[1]] = (byte) c[2];
            }
            if (c[0] == -48) {
                ByteBuffer b = ByteBuffer.wrap(body);
                // This offset skips the header (25) and eight task records (13 bytes each), then 8
                // bytes into the first compress entry. That adds one to its compressed size.
                b.putInt(25 + 13 * 8 + 8, b.getInt(25 + 13 * 8 + 8) + 1);
            }
            // The -37 case leaves the patch without gzip.
            if (c[0] == -37) {
                Files.write(patch.toPath(), body);
            } else {
                PatchBuilder.gzip(patch, body);
            }
            PatchTaskParams params = params(dir, patch, algorithm);
            if (c[0] == -4) {
                params.oldApkPath = new File(dir, "bad.apk").getPath();
                Files.write(new File(params.oldApkPath).toPath(), new byte[100]);
                params.patchStream = new PatchInputStream(patch.getPath());
            }
            if (c[0] == -2) {
                ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
            }
            // Progress is saved beforehand, so the test can check that a failure clears it.
            store.saveProgress(new PatchProgress(params.oldApkPath, patch.getPath(), params.newApkPath, (short) algorithm));
            Recorder listener = new Recorder();
            assertEquals(8, new PatchTask(params, listener, store).call());
            assertEquals(8, listener.finalStatus());
            assertEquals(c[0], listener.errCode);
            assertNull(store.loadProgress(params));
            // A failure deletes the output. Only the patch, and the bad old APK in the -4 case,
            // remain.
            assertEquals(c[0] == -4 ? Arrays.asList("bad.apk", "p.patch") : Arrays.asList("p.patch"), sorted(dir));
            // The free space is restored, so the -2 limit does not reach the next case.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        }
    }
}
