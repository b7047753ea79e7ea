/*
 * Discards every byte written to it and only adds how many there were to the public count, so
 * passing data through it measures the data's length without keeping it.
 */
package be.sybeza.localshare;

import java.io.IOException;
import java.io.OutputStream;

public final class ByteCountingStream extends OutputStream {
	private int unused = 0;
	public long count = 0;
	
	@Override
	public final void close() throws IOException {
		System.out.println("Closing: "+count);
		super.close();
	}

	@Override
	public final void flush() {}

	@Override
	public final void write(int b) { count++;}

	@Override
	public final void write(byte[] b) { count+=b.length;}

	@Override
	public final void write(byte[] b, int off, int len) { count+=len;}



}
