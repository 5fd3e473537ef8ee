/*
 * Protects TLS records with a CBC block cipher and an HMAC per direction. generateKeyBlock must
 * run before computeMac or processRecord, because it creates writeMac and readMac and keys both
 * ciphers from the master secret. computeMac adds MAC and padding and encrypts an outgoing record;
 * processRecord decrypts an incoming one and checks padding and MAC, failing through
 * TlsStreamPair. getId returns the key exchange code that TlsStreamPair tests for 1 or 5.
 */
package email40.app.tls;

import email40.app.params.KeyParameter;
import email40.app.params.ParametersWithIV;
import email40.app.transport.Link;
import email40.app.transport.Transform;

import java.io.IOException;

/**
 * A CBC block cipher suite with HMAC record protection (TLS 1.0, RFC 2246 6.2.3.2).
 */
public final class TlsBlockCipherSuite extends CipherSuite
{
	private Transform	encryptCipher;
	private Transform	decryptCipher;
	private Link	writeDigest;
	private Link	readDigest;
	private int	cipherKeySize;
	private short	keyExchange;
	private RecordMac	writeMac;
	private RecordMac	readMac;


	protected TlsBlockCipherSuite(Transform encrypt, Transform decrypt, Link writeDigest, Link readDigest, int cipherKeySize, short keyExchange)
	{
		this.encryptCipher = encrypt;
		this.decryptCipher = decrypt;
		this.writeDigest = writeDigest;
		this.readDigest = readDigest;
		this.cipherKeySize = cipherKeySize;
		this.keyExchange = keyExchange;
	}


	protected short	getId()
	{
		return keyExchange;
	}


	/**
	 * The key block holds, in order: client MAC secret, server MAC secret, client key, server key,
	 * client IV, server IV.
	 */
	protected void	generateKeyBlock(byte[] masterSecret, byte[] server_random, byte[] client_random)
	{
		int	macSize = writeDigest.available();
		// The cipher's block size doubles as the IV length.
		int	ivSize = encryptCipher.getState();
		// For example a 20-byte MAC, 16-byte keys and 16-byte IVs need 2*20 + 2*16 + 2*16 = 104
		// bytes.
		byte[]	keyBlock = new byte[2 * macSize + 2 * cipherKeySize + 2 * ivSize];
		byte[]	random = new byte[64];

		// Key expansion seeds the PRF with server random then client random, the reverse of the
		// master secret seed.
		System.arraycopy(server_random, 0, random, 0, 32);
		System.arraycopy(client_random, 0, random, 32, 32);
		TlsUtils.prf(masterSecret, TlsUtils.stringToBytes("key expansion"), random, keyBlock);

		writeMac = new RecordMac(writeDigest, keyBlock, 0, macSize);
		readMac = new RecordMac(readDigest, keyBlock, macSize, macSize);
		int	keyOff = 2 * macSize;
		int	ivOff = keyOff + 2 * cipherKeySize;
		encryptCipher.setListener(true, new ParametersWithIV(new KeyParameter(keyBlock, keyOff, cipherKeySize), keyBlock, ivOff, ivSize));
		decryptCipher.setListener(false, new ParametersWithIV(new KeyParameter(keyBlock, keyOff + cipherKeySize, cipherKeySize), keyBlock, ivOff + ivSize, ivSize));
	}


	/**
	 * Protects an outgoing record: appends the MAC and the padding, then encrypts the whole.
	 */
	protected byte[]	computeMac(short type, byte[] plaintext, int offset, int len)
	{
		int	blockSize = encryptCipher.getState();
		byte[]	mac = writeMac.calculateMac(type, plaintext, offset, len);
		// With block 16, len 10 and a 20-byte MAC, (10+20+1) % 16 = 15 gives padding 1 and a
		// 32-byte record; when the sum is already a multiple, a whole extra block of padding is
		// added.
		int	paddingSize = blockSize - ((len + mac.length + 1) % blockSize);
		int	totalSize = len + mac.length + paddingSize + 1;
		byte[]	outbuf = new byte[totalSize];

		System.arraycopy(plaintext, offset, outbuf, 0, len);
		System.arraycopy(mac, 0, outbuf, len, mac.length);
		// Writes paddingSize + 1 bytes, all equal to paddingSize, so the last byte also gives the
		// padding length.
		for (int i = len + mac.length; i < totalSize; i++)
		{
			outbuf[i] = (byte)paddingSize;
		}
		for (int i = 0; i < totalSize; i += blockSize)
		{
			// Encrypts in place one block at a time; totalSize is a multiple of blockSize.
			encryptCipher.transform(outbuf, i, outbuf, i);
		}
		return outbuf;
	}


	/**
	 * Decrypts an incoming record and checks its padding and MAC; a bad record fails the
	 * connection with a bad_record_mac alert.
	 */
	protected byte[]	processRecord(short type, byte[] ciphertext, int offset, int len, TlsStreamPair context)
		throws IOException
	{
		int	blockSize = decryptCipher.getState();
		int	macSize = readMac.getMacSize();

		if (len % blockSize != 0 || len < macSize + 1)
		{
			// A fatal alert throws, so a record that is not whole blocks or is too short for a MAC
			// is never decrypted.
			context.failWithError((short) 2, (short) 20);
		}
		for (int i = 0; i < len; i += blockSize)
		{
			decryptCipher.transform(ciphertext, offset + i, ciphertext, offset + i);
		}

		int	paddingSize = ciphertext[offset + len - 1] & 0xff;
		int	plaintextLength = len - macSize - paddingSize - 1;
		boolean	decryptError = plaintextLength < 0;

		if (decryptError)
		{
			// When the padding byte claims more than fits, padding is taken as empty so the MAC
			// check still runs over a valid range.
			plaintextLength = len - macSize - 1;
			paddingSize = 0;
		}
		for (int i = 1; i <= paddingSize; i++)
		{
			// Every padding byte must equal the padding length.
			if ((ciphertext[offset + len - 1 - i] & 0xff) != paddingSize)
			{
				decryptError = true;
			}
		}

		byte[]	mac = readMac.calculateMac(type, ciphertext, offset, plaintextLength);
		for (int i = 0; i < macSize; i++)
		{
			// Every MAC byte is compared; a mismatch only sets the flag, with no early exit.
			if (ciphertext[offset + plaintextLength + i] != mac[i])
			{
				decryptError = true;
			}
		}
		if (decryptError)
		{
			// Padding and MAC faults both end in the same bad_record_mac alert.
			context.failWithError((short) 2, (short) 20);
		}

		byte[]	plaintext = new byte[plaintextLength];
		System.arraycopy(ciphertext, offset, plaintext, 0, plaintextLength);
		return plaintext;
	}


}
