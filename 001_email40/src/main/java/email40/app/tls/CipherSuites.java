/*
 * Advertises and instantiates the block-cipher suites this TLS code offers. writeSupportedSuites
 * writes a 16-bit byte count followed by six 16-bit suite ids. createSuite maps each of those same
 * six ids to a TlsBlockCipherSuite built from two CBC-wrapped engines, AES or TripleDES, and two
 * SHA-1 digests, all new instances for each suite.
 */
package email40.app.tls;

import email40.app.crypto2.Sha1Digest;
import email40.app.engines.AesEngine;
import email40.app.engines.TripleDesEngine;
import email40.app.cipher.CbcBlockCipher;

import java.io.IOException;
import java.io.OutputStream;

public final class CipherSuites
{

	protected static void	writeSupportedSuites(OutputStream os)
		throws IOException
	{
		// The count is in bytes: six ids times two bytes gives 12. Adding or removing an id here
		// means changing this value and adding a matching case in createSuite.
		TlsUtils.writeUint16(12, os);	// 12 Bytes
		TlsUtils.writeUint16(57, os);
		TlsUtils.writeUint16(51, os);
		TlsUtils.writeUint16(22, os);
		TlsUtils.writeUint16(53, os);
		TlsUtils.writeUint16(47, os);
		TlsUtils.writeUint16(10, os);
	}


	protected static CipherSuite	createSuite(int suite, TlsStreamPair context)
		throws IOException 		
	{

		switch (suite)
		{


			case 57:
				return new TlsBlockCipherSuite(
					new CbcBlockCipher(new AesEngine()),
					new CbcBlockCipher(new AesEngine()),
					new Sha1Digest(),
					new Sha1Digest(),
					32,
					(short) 5);

			case 51:
				return new TlsBlockCipherSuite(
					new CbcBlockCipher(new AesEngine()),
					new CbcBlockCipher(new AesEngine()),
					new Sha1Digest(),
					new Sha1Digest(),
					16,
					(short) 5);

			case 22:
				return new TlsBlockCipherSuite(
					new CbcBlockCipher(new TripleDesEngine()),
					new CbcBlockCipher(new TripleDesEngine()),
					new Sha1Digest(),
					new Sha1Digest(),
					24,
					(short) 5);

			case 53:
				return new TlsBlockCipherSuite(
					new CbcBlockCipher(new AesEngine()),
					new CbcBlockCipher(new AesEngine()),
					new Sha1Digest(),
					new Sha1Digest(),
					32,
					(short) 1);

			case 47:
				return new TlsBlockCipherSuite(
					new CbcBlockCipher(new AesEngine()),
					new CbcBlockCipher(new AesEngine()),
					new Sha1Digest(),
					new Sha1Digest(),
					16,
					(short) 1);

			case 10:
				return new TlsBlockCipherSuite(
					new CbcBlockCipher(new TripleDesEngine()),
					new CbcBlockCipher(new TripleDesEngine()),
					new Sha1Digest(),
					new Sha1Digest(),
					24,
					(short) 1);

			// An id outside the six goes to failWithError with these two codes; null is returned
			// only if that call returns normally.
			default:
				context.failWithError((short) 2, (short) 40);
				return null;
		}
	}


}
