/*
 * Turns text into decimal digits and does RSA-style arithmetic on them. seedFromString mixes the
 * digits into a long, encodeChunks raises fixed-width digit chunks to an exponent modulo a
 * modulus, and generateRsaKeys builds the exponent, modulus and inverse for that. encodeChunks
 * leaves its counts in the static fields.
 */
package be.sybeza.localshare;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public final class CryptoUtil {
	public static int chunkCount, resultCount;
	public static boolean encoded;	
	
	public static long seedFromString(String seedString) { 
		String digitString = digitsOf(seedString);
		long result;
		// Only the first 17 digits are parsed, which keeps the value inside a long; "A" gives
		// "565", which is parsed whole.
		if(digitString.length() < 18)
			result = Long.parseLong(digitString);
		else
			result = Long.parseLong(digitString.substring(0, 17));
		Random r = new Random(result);
		StringBuilder resBuilder = new StringBuilder(" ");
		// Between 2 and 17 digits are picked from random positions, so the rebuilt number always
		// fits a long.
		int count = r.nextInt(16)+2;
		for(int i=0; i<count;i++)
			resBuilder.append(String.valueOf(digitString.charAt(r.nextInt(digitString.length()))));
		long finalRes = Long.parseLong(resBuilder.substring(1));
		return new Random(finalRes).nextLong();
	}
	
	static String encodeChunks(String str, int exponent, BigInteger mod) {
		String res;
		String digitString = digitsOf(str);
		// Chunk width w is two fewer digits than the modulus has. With the "1" prefix a chunk
		// stays below 2·10^w, while the modulus is at least 10^(w+1), so every chunk is smaller
		// than the modulus.
		if(digitString.length() >= mod.toString().length()-2) {
			StringBuilder resultBuilder = new StringBuilder(" ");
			String stringResult = "";
			chunkCount=0;resultCount=0;
			for(int i=0; i<digitString.length();i+=mod.toString().length()-2) {
				if(digitString.length() >= mod.toString().length()+i-2) {
					// The leading "1" keeps zeros at the start of a chunk from being lost when the
					// chunk is parsed as a number.
					resultBuilder.append(" 1");
					stringResult = digitString.substring(i, mod.toString().length()+i-2);
				}
				else {
					resultBuilder.append(" 1");
					stringResult = digitString.substring(i);
				}
				resultBuilder.append(stringResult);
				chunkCount++;
			}
			res = resultBuilder.substring(2);
		} else {
			res = "1"+digitString;
			chunkCount = 1;resultCount=0;
		}
		encoded = true;
		StringBuilder resultBuilder = new StringBuilder(" ");
		for(String s : res.split(" ")) {
			BigInteger bigResult = new BigInteger(s).modPow(BigInteger.valueOf(exponent), mod);
			resultBuilder.append(" ");
			resultBuilder.append(bigResult.toString());
			resultCount++;
		}
		res = resultBuilder.substring(2);
		return res;
	}
	
	public static BigInteger[] generateRsaKeys(long seed) {
		SecureRandom rand = new SecureRandom();
		rand.setSeed(seed);
		BigInteger p, q, d, n, e, pFinal, phi;
		int r = rand.nextInt(75);
		r = (rand.nextInt(2)==1)?-r:r;
		int pLength = 1024+r;
		int qLength = 1024-r;
		p = BigInteger.probablePrime(pLength, rand);
		q = BigInteger.probablePrime(qLength, rand);
		n = p.multiply(q);
		do {
			// e is odd and lies between 101 and 9699. It is redrawn until it shares no factor with
			// phi, so that modInverse below exists.
			e = BigInteger.valueOf(((rand.nextInt(4800)+50)*2)+1);
			phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
		}while(!phi.gcd(e).equals(BigInteger.ONE));
		pFinal = p.subtract(BigInteger.ONE);
		phi = pFinal.multiply(q.subtract(BigInteger.ONE));
		d = e.modInverse(phi);
		return new BigInteger[]{e, n, d};
	}
	
	private static String digitsOf(String str) {
		byte[] b = str.getBytes();
		StringBuilder resultBuilder = new StringBuilder();
		for(byte c : b) 
			resultBuilder.append(String.valueOf(c+500));
		return resultBuilder.toString();
	}
}
