/*
 * The task resources of one bsdiff patch run. Each kind is pooled: a task takes an idle one or a
 * new one is opened, and hands it back when done. finishInflate and finishDeflate close one
 * side once its tasks are done; release closes both.
 */
package com.tencent.yybsdk.apkpatch.worker;

import com.tencent.yybsdk.apkpatch.PatchFilePaths;
import com.tencent.yybsdk.apkpatch.stream.EntryStream;
import com.tencent.yybsdk.apkpatch.task.TaskResources;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Pools the resources that bsdiff patch tasks share, with one lock-free queue per kind so tasks on
 * several threads can take and return them without locking. An obtain or open call polls its queue
 * and creates a new resource only when the queue is empty. Each queue therefore grows to the
 * largest number of tasks of that kind that held one at the same moment.
 */
public class IOPool implements TaskResources {
    private final PatchFilePaths paths;
    /**
     * Inflate side: output files on the old entry path, sources on the old APK, and raw inflaters.
     */
    private final Queue<RandomAccessFile> inflateOutputs = new ConcurrentLinkedQueue<>();
    private final Queue<EntryStream> inflateSources = new ConcurrentLinkedQueue<>();
    private final Queue<Inflater> inflaters = new ConcurrentLinkedQueue<>();
    /**
     * Deflate side: output files on the merging APK path, sources on the new entry path, and raw
     * deflaters.
     */
    private final Queue<RandomAccessFile> deflateOutputs = new ConcurrentLinkedQueue<>();
    private final Queue<EntryStream> deflateSources = new ConcurrentLinkedQueue<>();
    private final Queue<Deflater> deflaters = new ConcurrentLinkedQueue<>();

    /**
     * Opens the old APK once, so a missing one fails here.
     */
    public IOPool(PatchFilePaths paths) throws IOException {
        this.paths = paths;
        // The stream goes straight into the pool, so the first obtainInflateSource reuses it
        // instead of opening the APK a second time.
        inflateSources.add(new EntryStream(paths.getOldApkPath()));
    }

    /**
     * Opens a file the patch allocated; one that is gone (the patch ended and deleted it) is not
     * created again.
     */
    private static RandomAccessFile openAllocated(String path) throws IOException {
        // Mode "rw" would create a missing file, so the path is checked first and a missing file
        // fails instead.
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        return new RandomAccessFile(path, "rw");
    }

    @Override
    public RandomAccessFile openInflateOutput() throws IOException {
        RandomAccessFile file = inflateOutputs.poll();
        // A reused file keeps the file pointer its last task left, so a task must seek before it
        // writes.
        return file != null ? file : openAllocated(paths.getOldEntryPath());
    }

    @Override
    public void releaseInflateOutput(RandomAccessFile file) {
        inflateOutputs.add(file);
    }

    @Override
    public EntryStream obtainInflateSource() throws IOException {
        EntryStream source = inflateSources.poll();
        // Unlike the output files, a source is opened here with no existence check of its own.
        return source != null ? source : new EntryStream(paths.getOldApkPath());
    }

    @Override
    public void releaseInflateSource(EntryStream source) {
        inflateSources.add(source);
    }

    @Override
    public Inflater obtainInflater() {
        Inflater inflater = inflaters.poll();
        // nowrap=true reads raw deflate data with no zlib header, which is how ZIP entries store
        // it.
        return inflater != null ? inflater : new Inflater(true);
    }

    @Override
    public void releaseInflater(Inflater inflater) {
        inflaters.add(inflater);
    }

    @Override
    public RandomAccessFile openDeflateOutput() throws IOException {
        RandomAccessFile file = deflateOutputs.poll();
        return file != null ? file : openAllocated(paths.getMergingApkPath());
    }

    @Override
    public void releaseDeflateOutput(RandomAccessFile file) {
        deflateOutputs.add(file);
    }

    @Override
    public EntryStream obtainDeflateSource() throws IOException {
        EntryStream source = deflateSources.poll();
        return source != null ? source : new EntryStream(paths.getNewEntryPath());
    }

    @Override
    public void releaseDeflateSource(EntryStream source) {
        deflateSources.add(source);
    }

    @Override
    public Deflater obtainDeflater() {
        Deflater deflater = deflaters.poll();
        // Level 6, nowrap=true: raw deflate output with no zlib header or checksum, as ZIP entry
        // data needs.
        return deflater != null ? deflater : new Deflater(6, true);
    }

    @Override
    public void releaseDeflater(Deflater deflater) {
        deflaters.add(deflater);
    }

    /**
     * Closes only what sits in the queues at this moment; a resource a task still holds is not
     * touched. A later obtain call opens new resources again.
     */
    public void finishInflate() {
        closeAll(inflateOutputs);
        closeAll(inflateSources);
        // Polling until null removes and ends each inflater, which frees its native memory, so a
        // second call finds nothing to do.
        for (Inflater inflater; (inflater = inflaters.poll()) != null; ) {
            inflater.end();
        }
    }

    public void finishDeflate() {
        closeAll(deflateOutputs);
        closeAll(deflateSources);
        for (Deflater deflater; (deflater = deflaters.poll()) != null; ) {
            deflater.end();
        }
    }

    /**
     * After an earlier finishInflate the inflate queues are already empty, so this call then ends
     * only the deflate side.
     */
    public void release() {
        finishInflate();
        finishDeflate();
    }

    /**
     * An IOException from one close is printed and the loop goes on, so one failing handle does
     * not leave the rest open.
     */
    private static void closeAll(Queue<? extends Closeable> queue) {
        for (Closeable c; (c = queue.poll()) != null; ) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
