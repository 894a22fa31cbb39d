/*
 * Decompresses one entry and writes the result into the inflate output file at dataOffset. The
 * pool and listener fields start null and are filled only through setPool and setListener, so both
 * must be called before run or reportError. run takes the output file, an EntryStream and, for a
 * compressed entry, a pooled Inflater. It inflates or copies the entry and reports failures to the
 * listener. The finally block returns every resource, with the Inflater reset first.
 */
package com.tencent.yybsdk.apkpatch.task;

import com.tencent.yybsdk.apkpatch.stream.EntryStream;
import com.tencent.yybsdk.apkpatch.util.DebugFlags;

import java.io.RandomAccessFile;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class InflateTask
  extends BaseTask
{
  /**
   * Above 0 means the entry is inflated; 0 or below means its bytes are copied as stored.
   */
  private final byte compressionMethod;
  private final int compressedSize;
  private final int dataOffset;
  private final int entryOffset;
  /**
   * Kept in this class and used by both run and reportError; null until setListener.
   */
  private TaskListener listener;
  private TaskResources pool;
  private final int uncompressedSize;
  
  public InflateTask(int entryOffset, int dataOffset, byte compressionMethod, int compressedSize, int uncompressedSize)
  {
    this.entryOffset = entryOffset;
    this.dataOffset = dataOffset;
    this.compressionMethod = compressionMethod;
    this.compressedSize = compressedSize;
    this.uncompressedSize = uncompressedSize;
  }
  
  @Override
  public void reportError(int code)
  {
    listener.onInflateError(code);
  }
  
  @Override
  public void setListener(TaskListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  public void setPool(TaskResources pool)
  {
    this.pool = pool;
  }
  
  @Override
  public void run()
  {
    String message = "";
    Inflater inflater = null;
    RandomAccessFile file = null;
    EntryStream source = null;
    try
    {
      file = pool.openInflateOutput();
      // Seeking first puts this entry's output at dataOffset no matter where the file pointer was
      // left.
      file.seek(dataOffset);
      source = pool.obtainInflateSource();
      source.selectEntry(entryOffset);
      source.setSize(compressedSize);
      // Both buffers are capped at 8192 and fall back to 128 when their size is 0
      int readSize;
      if (uncompressedSize > 8192) {
        readSize = 8192;
      } else {
        readSize = uncompressedSize;
      }
      // Example: uncompressedSize 20000 and compressedSize 5000 give an 8192-byte read buffer and
      // a 5000-byte stream buffer; uncompressedSize 0 gives a 128-byte read buffer.
      int streamSize = 8192;
      if (compressedSize <= 8192) {
        streamSize = compressedSize;
      }
      if (readSize == 0) {
        readSize = 128;
      }
      if (streamSize == 0) {
        streamSize = 128;
      }
      byte[] buffer = new byte[readSize];
      if (compressionMethod > 0)
      {
        inflater = pool.obtainInflater();
        // The stream reads compressed bytes from source into a buffer of streamSize and returns
        // inflated bytes, which are counted in total.
        InflaterInputStream stream = new InflaterInputStream(source, inflater, streamSize);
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
        // On a mismatch it reports -49 with the entry offset, both sizes and the total. It does not
        // throw, so run continues to cleanup.
        if (total != uncompressedSize)
        {
          message = "inflateLen error:" + entryOffset + "," + compressedSize + "," + uncompressedSize + "," + total;
          listener.onError(-49, message);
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
      String errorMessage = error.getMessage();
      // Any throwable maps to -50 with sizes and a stack trace, or to -59 with an empty message
      // when it mentions "No space". It is also printed before the report.
      int code = -50;
      if ((errorMessage != null) && (error.getMessage().contains("No space"))) {
        code = -59;
      } else {
        message = "InflateError:" + entryOffset + "," + compressedSize + "," + uncompressedSize + "," + error.getClass().getName() + " " + DebugFlags.getStackTraceString(error);
      }
      error.printStackTrace();
      listener.onError(code, message);
    }
    finally
    {
      try
      {
        if (source != null) {
          pool.releaseInflateSource(source);
        }
        if (file != null) {
          pool.releaseInflateOutput(file);
        }
        // Resetting clears the finished stream so the pooled Inflater can take the next entry.
        if (inflater != null)
        {
          inflater.reset();
          pool.releaseInflater(inflater);
        }
      }
      catch (Throwable ignored) {}
    }
  }
}
