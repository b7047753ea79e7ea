/*
 * Decrypts bytes written to it with AES/ECB under the given key and forwards the plaintext to the
 * wrapped stream. The cipher holds back incomplete blocks until close, where doFinal checks the
 * PKCS5 padding.
 */
package be.sybeza.localshare;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedOutputStream extends OutputStream {
	private boolean finished	= false;
	private OutputStream out;
	private Cipher cipher;

	public EncryptedOutputStream(OutputStream output, String key) {
		out = output;
		try {
			SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES/ECB/PKCS5Padding");
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
		} catch(Exception e) {}
	}
	
	/**
	 * Builds the 16-byte key exactly as DecryptedInputStream.normalizeKey does, so both streams
	 * derive one key from the same string.
	 */
	public static String normalizeKey(String keyString) {
		try {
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
	public final void close() throws IOException {
		System.out.println("Finished");
		try {
			// A padding failure, as a wrong key usually causes, surfaces here; the wrapped stream
			// is closed before the "Wrong password" IOException is thrown.
			byte[] finalBlock = cipher.doFinal();
			if(finalBlock != null && finalBlock.length > 0)
				out.write(finalBlock);
		}catch(Exception e) {
			try { out.close(); } catch(Exception e1) {}
			throw new IOException("Wrong password");
		}
		out.close();
	}

	@Override
	public final void flush() throws IOException {
		// Only the wrapped stream is flushed; the bytes of a partial block stay in the cipher
		// until more data arrives or close runs.
		out.flush();
	}

	@Override
	public final void write(int b) throws IOException {
		byte[] output = cipher.update(new byte[]{(byte)b});
		if(output != null && output.length > 0)
				out.write(output);
	}

	@Override
	public final void write(byte[] b) throws IOException {
		byte[] output = cipher.update(b);
		if(output != null && output.length > 0)
			out.write(output);
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		byte[] input = new byte[len];
		System.arraycopy(b, off, input, 0, len);
		byte[] output = cipher.update(input);
		if(output != null && output.length > 0)
			out.write(output);
	}

}
