/*
 * Wraps another output stream and passes every write, flush and close through unchanged, while
 * adding the number of bytes written to a counter shared by all instances.
 */
package be.sybeza.localshare;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream
{
  // Total bytes written through all instances
  static int bytesWritten = 0;
  OutputStream out;

  public CountingOutputStream(OutputStream paramOutputStream)
  {
    this.out = paramOutputStream;
  }

  public final void close()
    throws IOException
  {
    this.out.close();
  }

  public final void flush()
    throws IOException
  {
    this.out.flush();
  }

  public final void write(int paramInt)
    throws IOException
  {
    bytesWritten += 1;
    this.out.write(paramInt);
  }

  public final void write(byte[] paramArrayOfByte)
    throws IOException
  {
    bytesWritten += paramArrayOfByte.length;
    this.out.write(paramArrayOfByte);
  }

  public final void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IOException
  {
    // Counts only the slice length: writing 10 bytes at offset 4 of a 100-byte array adds 10, and
    // the count rises even if the write then throws.
    bytesWritten += paramInt2;
    this.out.write(paramArrayOfByte, paramInt1, paramInt2);
  }
}
