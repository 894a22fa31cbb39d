/*
 * The files, streams and (de)inflaters that inflate and deflate tasks draw and hand back: the
 * inflate side reads the old APK and writes the old-entry file, the deflate side reads the
 * new-entry file and writes the merging APK. Deflaters are level 6 raw deflaters.
 */
package com.tencent.yybsdk.apkpatch.task;

import com.tencent.yybsdk.apkpatch.stream.EntryStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public interface TaskResources
{
  RandomAccessFile openInflateOutput() throws IOException;
  
  void releaseInflateOutput(RandomAccessFile file);
  
  EntryStream obtainInflateSource() throws IOException;
  
  void releaseInflateSource(EntryStream source);
  
  Inflater obtainInflater();
  
  void releaseInflater(Inflater inflater);
  
  RandomAccessFile openDeflateOutput() throws IOException;
  
  void releaseDeflateOutput(RandomAccessFile file);
  
  EntryStream obtainDeflateSource() throws IOException;
  
  void releaseDeflateSource(EntryStream source);
  
  Deflater obtainDeflater();
  
  void releaseDeflater(Deflater deflater);
}
