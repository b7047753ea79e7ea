/*
 * Wraps a source stream and returns its bytes run through an AES/ECB cipher in encrypt mode, so
 * reading yields the source's encrypted form. Each bulk read fills the requested range from the
 * source before the cipher sees it. The first short or empty fill ends the cipher with doFinal,
 * which adds PKCS5 padding, and after that every read returns -1.
 */
package be.sybeza.localshare;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DecryptedInputStream extends InputStream {
	private boolean finished	= false;
	private InputStream source;
	private Cipher cipher;
	private byte[] pending = new byte[0];
	private int pendingPos;

	public DecryptedInputStream(InputStream sourceStream, String key) {
		source = sourceStream;
		try {
			// The ISO-8859-1 bytes of a string from normalizeKey are exactly the 16 bytes it was
			// built from, giving an AES-128 key.
			SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES/ECB/PKCS5Padding");
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static long roundUpToBlock(long size) {
		// Gives the length after PKCS5 padding, which always adds 1 to 16 bytes: 0 becomes 16, 20
		// becomes 32 and 32 becomes 48.
		return (size/16+1)*16;
	}
	
	public static String normalizeKey(String keyString) {
		try {
			// Shorter keys repeat their bytes cyclically, so "abc" becomes "abcabcabcabcabca".
			// Longer keys are folded by adding byte i into slot i mod 16, and the sums wrap within
			// a byte.
			if(keyString.getBytes().length < 16) {
				byte[] vector = new byte[16];
				for(int i=0; i<16;i++)
					if(keyString.length() > 0) vector[i] = keyString.getBytes()[i % keyString.getBytes().length];
				return new String(vector, "ISO-8859-1");
			} else if(keyString.getBytes().length > 16) {
				byte[] vector = keyString.getBytes();
				byte[] finalVector = new byte[16];
				for(int i=0; i<vector.length;i++)
					finalVector[i % 16] += vector[i];
				return new String(finalVector, "ISO-8859-1");
			} else return keyString;
		}catch(Exception e) {}
		return null;
	}

	@Override
	public final int available() throws IOException {
		return source.available();
	}

	@Override
	public final void close() throws IOException {
		source.close();
	}

	@Override
	public final synchronized void mark(int readlimit) {
		source.mark(readlimit);
	}

	@Override
	public final boolean markSupported() {
		return source.markSupported();
	}

	@Override
	public final int read() throws IOException {
		// Refills pending one 16-byte block at a time through the bulk read and serves it byte by
		// byte; -1 from the bulk read ends the stream.
		while(pendingPos == pending.length) {
			byte[] block = new byte[16];
			int n = read(block, 0, 16);
			if(n == -1)
				return -1;
			pending = Arrays.copyOf(block, n);
			pendingPos = 0;
		}
		return pending[pendingPos++] & 0xff;
	}

	@Override
	public final int read(byte[] b) throws IOException {
		if(finished)
			return -1;
		int inputRead = source.read(b);
		// Keeps reading until the buffer is full or the source ends, so a short read from the
		// source is not taken as the last chunk.
		for(int more; inputRead > 0 && inputRead < b.length && (more = source.read(b, inputRead, b.length - inputRead)) != -1; )
			inputRead += more;
		if(inputRead == b.length || inputRead == -1) {
			if(inputRead == -1) {
				try {
					byte[] output = cipher.doFinal();
					finished = true;
					if(output != null && output.length != 0) {
						System.arraycopy(output, 0, b, 0, output.length);
						return output.length;
					}
				} catch(Exception e) {
					throw new IOException(e);
				}
				return -1;
			}
			byte[] output = cipher.update(b);
			System.arraycopy(output, 0, b, 0, output.length);
			return output.length;
		} else {
			byte[] input = new byte[inputRead];
			System.arraycopy(b, 0, input, 0, inputRead);
			try {
				byte[] output = cipher.doFinal(input);
				finished = true;
				System.arraycopy(output, 0, b, 0, output.length);
				return output.length;
			} catch(Exception e) {
				throw new IOException(e);
			}
		}
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		if(finished)
			return -1;
		int inputRead = source.read(b, off, len);
		for(int more; inputRead > 0 && inputRead < len && (more = source.read(b, off + inputRead, len - inputRead)) != -1; )
			inputRead += more;
		if(inputRead == len || inputRead == -1) {
			if(inputRead == -1) {
				try {
					byte[] output = cipher.doFinal();
					finished = true;
					if(output != null && output.length != 0) {
						System.arraycopy(output, 0, b, off, output.length);
						return output.length;
					}
				} catch(Exception e) {
					throw new IOException(e);
				}
				return -1;
			}
			// When len is a multiple of 16, ECB update returns exactly len bytes, so the output
			// fits back into the same range.
			byte[] output = cipher.update(b, off, inputRead);
			System.arraycopy(output, 0, b, off, output.length);
			return output.length;
		} else {
			byte[] input = new byte[inputRead];
			System.arraycopy(b, off, input, 0, inputRead);
			try {
				// A partial final chunk is padded to roundUpToBlock(inputRead) bytes, so 20 bytes
				// read into a 32-byte range give 32; this fits whenever len is a multiple of 16.
				byte[] output = cipher.doFinal(input);
				finished = true;
				System.arraycopy(output, 0, b, off, output.length);
				return output.length;
			} catch(Exception e) {
				throw new IOException(e);
			}
		}
	}

	@Override
	public final synchronized void reset() throws IOException {
		source.reset();
	}

	@Override
	public final long skip(long n) throws IOException {
		// Skipped bytes go straight past in the source and never enter the cipher.
		return source.skip(n);
	}

}
