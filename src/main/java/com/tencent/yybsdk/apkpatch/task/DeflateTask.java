/*
 * Recompresses one entry and writes the result into the deflate output file at dataOffset. run
 * takes the output file and an EntryStream from taskResources, seeks the file and selects the
 * entry. It then either pulls the entry through a raw deflater (nowrap, so no zlib header or
 * checksum) at compressionLevel, or copies it unchanged when the level is 0 or below. Failures go
 * to taskListener.onError with a negative code. The finally block hands everything back to
 * taskResources.
 */
package com.tencent.yybsdk.apkpatch.task;

import com.tencent.yybsdk.apkpatch.stream.EntryStream;
import com.tencent.yybsdk.apkpatch.util.DebugFlags;

import java.io.RandomAccessFile;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;

public class DeflateTask
  extends BaseTask
{
  /**
   * The expected compressed length, which also caps the read buffer; run reports -48 when the
   * bytes it wrote differ from it.
   */
  public final int compressedSize;
  public final byte compressionLevel;
  public final int dataOffset;
  public final int entryOffset;
  public final int uncompressedSize;
  
  public DeflateTask(int entryOffset, int dataOffset, int compressedSize, int uncompressedSize, byte compressionLevel)
  {
    this.entryOffset = entryOffset;
    this.dataOffset = dataOffset;
    this.compressedSize = compressedSize;
    this.uncompressedSize = uncompressedSize;
    this.compressionLevel = compressionLevel;
  }
  
  /**
   * Sends a caller-supplied code to onDeflateError, a separate path from the onError calls made
   * inside run.
   */
  @Override
  public void reportError(int code)
  {
    taskListener.onDeflateError(code);
  }
  
  @Override
  public void run()
  {
    String message = "";
    Deflater deflater = null;
    EntryStream source = null;
    RandomAccessFile file = null;
    try
    {
      file = taskResources.openDeflateOutput();
      // Seeking first makes every write land in this entry's region, starting at dataOffset,
      // rather than wherever the shared file's pointer was left.
      file.seek(dataOffset);
      source = taskResources.obtainDeflateSource();
      source.selectEntry(entryOffset);
      source.setSize(uncompressedSize);
      // Read buffer follows the compressed size (at most 8192), stream buffer the uncompressed size (at most 16384); 128 when a size is 0
      int readSize = 8192;
      if (compressedSize <= 8192) {
        readSize = compressedSize;
      }
      if (readSize == 0) {
        readSize = 128;
      }
      // Example: compressedSize 3000 and uncompressedSize 40000 give a 3000-byte read buffer and a
      // 16384-byte stream buffer; uncompressedSize 0 leaves streamSize at 128.
      int streamSize = 128;
      int cappedSize;
      if (uncompressedSize > 16384) {
        cappedSize = 16384;
      } else {
        cappedSize = uncompressedSize;
      }
      if (cappedSize != 0) {
        streamSize = cappedSize;
      }
      byte[] buffer = new byte[readSize];
      // A level above 0 deflates the entry; otherwise the entry's bytes are copied as they are.
      if (compressionLevel > 0)
      {
        // Level 6 deflaters come from the shared resources and are handed back after use
        deflater = compressionLevel == 6 ? taskResources.obtainDeflater() : new Deflater(compressionLevel, true);
        // The stream reads uncompressed bytes from source into an input buffer of streamSize and
        // hands back compressed bytes.
        DeflaterInputStream stream = new DeflaterInputStream(source, deflater, streamSize);
        int total = 0;
        for (;;)
        {
          int read = stream.read(buffer);
          if (read <= 0) {
            break;
          }
          file.write(buffer, 0, read);
          total += read;
        }
        // A length mismatch is only reported, with level, offset, both sizes and the actual total.
        // The written bytes stay in the file and run goes on to cleanup.
        if (total != compressedSize)
        {
          message = "deflateLen error:" + compressionLevel + "," + dataOffset + "," + compressedSize + "," + uncompressedSize + "," + total;
          taskListener.onError(-48, message);
        }
      }
      else
      {
        for (;;)
        {
          int read = source.read(buffer);
          if (read <= 0) {
            break;
          }
          file.write(buffer, 0, read);
        }
      }
    }
    catch (Throwable error)
    {
      // Any throwable maps to -51 with the class name and stack trace. A message containing "No
      // space" maps to -59 instead, and the message stays empty.
      String errorMessage = error.getMessage();
      int code = -51;
      if ((errorMessage != null) && (error.getMessage().contains("No space"))) {
        code = -59;
      } else {
        message = "DeflateThreadError:" + error.getClass().getName() + " " + DebugFlags.getStackTraceString(error);
      }
      taskListener.onError(code, message);
    }
    finally
    {
      // All releases share one try, so a throwable from an earlier release skips the later ones.
      // It is swallowed so errors already reported stand.
      try
      {
        if (source != null) {
          taskResources.releaseDeflateSource(source);
        }
        if (file != null) {
          taskResources.releaseDeflateOutput(file);
        }
        if (deflater != null)
        {
          // A level 6 deflater is reset before going back to the pool so its next user starts a
          // fresh stream. Deflaters built here are ended to free their native memory.
          if (compressionLevel == 6)
          {
            deflater.reset();
            taskResources.releaseDeflater(deflater);
          }
          else
          {
            deflater.end();
          }
        }
      }
      catch (Throwable ignored) {}
    }
  }
}
