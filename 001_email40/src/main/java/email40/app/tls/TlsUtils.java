/*
 * Static helpers for the TLS code: big-endian integer readers and writers, an exact-length read,
 * writing and checking of the fixed version pair 3.1, and the pseudo-random function. The readers
 * throw EOFException when the stream ends early, while a wrong or missing version goes to
 * context.failWithError. prf expands the two halves of the secret with pHash over label plus seed,
 * one half with MD5 and one with SHA-1, and XORs the two outputs.
 */
package email40.app.tls;

import email40.app.transport.Link;
import email40.app.crypto2.MD5Digest;
import email40.app.crypto2.Sha1Digest;
import email40.app.macs.Hmac;
import email40.app.params.KeyParameter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TlsUtils
{
	
	
	/**
	 * Keeps only the low 8 bits of each char, one byte per char, so characters above 255 lose
	 * their high bits.
	 */
	static byte[] stringToBytes(String str)
	{
		byte	result[] = new byte[str.length()];
		
		for (int i=0, strLen = str.length(); i<strLen; ++i)
		{
			result[i] =	(byte)str.charAt(i);
		}
		return result;
	}
	

	// utility methods
	protected static void	writeUint16(int i, OutputStream os)
		throws IOException
	{
		// OutputStream.write keeps the low 8 bits, so i 300 writes 1 then 44; bits above 16 are
		// dropped.
		os.write(i >> 8);
		os.write(i);
	}


	protected static void	writeUint24(int i, OutputStream os)
		throws IOException
	{
		os.write(i >> 16);
		os.write(i >> 8);
		os.write(i);
	}


	protected static short	readUint8(InputStream is)
		throws IOException
	{
		int	i = is.read();
		
		if (i == -1) {
			throw new EOFException();
		}
		return (short)i;
	}
	
	
	protected static int	readUint16(InputStream is)
		throws IOException
	{
		int	b1 = is.read();
		int	b2 = is.read();

		// A -1 from either read makes the OR negative, so one test covers both reads.
		if ((b1 | b2) < 0) {	// check for -1
			throw new EOFException();
		}
		return (b1 << 8) | b2;
	}


	protected static int	readUint24(InputStream is)
		throws IOException
	{
		int	b1 = is.read();
		int	b2 = is.read();
		int	b3 = is.read();

		if ((b1 | b2 | b3) < 0) {	// check for -1
			throw new EOFException();
		}
		return (b1 << 16) | (b2 << 8) | b3;
	}


	protected static void	readFully(byte[] buf, InputStream is)
		throws IOException
	{
		int	read = 0;
		int	i;
		
		// Keeps reading until the array is full and throws EOFException if the stream ends first.
		// An empty array returns after the first zero-byte read.
		while ((i = is.read(buf, read, buf.length - read)) != -1) {
			if ((read += i) == buf.length) {
				return;
			}
		}
		throw new EOFException();
	}


	protected static void	readAndCheckVersion(InputStream is, TlsStreamPair context)
		throws IOException
	{
		int	majorVersion = is.read();
		int	minorVersion = is.read();
		
		if (majorVersion != 3 || minorVersion != 1) {
			context.failWithError((short) 2, (short) 70);
		}
	}


	protected static void	writeVersion(OutputStream os)
		throws IOException
	{
		os.write(3);	// always version 3.1
		os.write(1);
	}


	private static void	pHash(Link digest, byte[] secret, byte[] seed, byte[] dest)
	{
		Hmac mac = new Hmac(digest);
		
		KeyParameter key = new KeyParameter(secret);
		byte[] curA = seed;	// A(0) is a special case

		int	curA_offset = 0;
		int	curA_length = seed.length;
		int	bufferSize = digest.available();
		// Rounds up: a 48-byte dest with 20-byte blocks needs (48 + 19) / 20 = 3 passes, and the
		// last pass copies only 8 bytes.
		int	iterations = (dest.length + (bufferSize - 1)) / bufferSize;
		byte[] junkBuf = new byte[mac.getMacSize()];
		byte[] outBuf = new byte[mac.getMacSize()];

		for (int i = 0; i < iterations; i++)
		{
			// A(i) = HMAC(secret, A(i-1)
			mac.init(key);
			mac.update(curA, curA_offset, curA_length);
			mac.doFinal(junkBuf, 0);
			curA = junkBuf;
			curA_offset = 0;
			curA_length = junkBuf.length;

			// HMAC(secret, A(i) + seed)
			mac.init(key);
			mac.update(curA, curA_offset, curA_length);
			mac.update(seed, 0, seed.length);	// seed = label + seed
			mac.doFinal(outBuf, 0);
			
			System.arraycopy(outBuf, 0, dest, i * bufferSize, Math.min(bufferSize, dest.length - (i * bufferSize)));
		}
	}


	protected static void	prf(byte[] secret, byte[] label, byte[] seed, byte[] output)
	{
		// Rounding up makes the halves share the middle byte when the length is odd. For example,
		// 5 bytes gives s1 as bytes 0-2 and s2 as bytes 2-4.
		int	s_half = (secret.length + 1) / 2;
		byte[]	s1 = new byte[s_half];
		byte[]	s2 = new byte[s_half];

		// [0 ... s_half-1]
		System.arraycopy(secret, 0, s1, 0, s_half);
		// [secret.length - s_half ... secret.length-1] 
		System.arraycopy(secret, secret.length - s_half, s2, 0, s_half);

		byte[]	newSeed = new byte[label.length + seed.length];

		System.arraycopy(label, 0, newSeed, 0, label.length);
		System.arraycopy(seed, 0, newSeed, label.length, seed.length);

		byte[]	md5Digest = new byte[output.length];
		pHash(new MD5Digest(), s1, newSeed, md5Digest);		
		byte[]	sha1Digest = new byte[output.length];
		pHash(new Sha1Digest(), s2, newSeed, sha1Digest);
		
		for (int i = 0; i < output.length; i++)
		{
			output[i] = (byte)(md5Digest[i] ^ sha1Digest[i]);
		}
	}


}
