/*
 * A TLS 1.0 client over a raw input and output stream. start sends ClientHello and reads records
 * until the server's Finished is verified. readRecord dispatches each record by content type and
 * reassembles handshake messages for processHandshake, whose state field enforces message order.
 * sendKeyExchangeAndFinished derives the master secret and installs writeSuite; the server's
 * change_cipher_spec installs readSuite. handshakeLog collects the handshake messages hashed into
 * both Finished messages. After the handshake, getInputStream serves decrypted application data
 * from appData, and writeData splits outgoing data into records.
 */
package email40.app.tls;

import email40.app.crypto2.MD5Digest;
import email40.app.crypto2.Sha1Digest;
import email40.app.entropy.SeedGenerator;
import email40.app.random.EntropyRandom;
import email40.app.transport.Link;
import email40.app.x509.CertificateStructure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * TLS 1.0 client (RFC 2246) over a pair of streams: the handshake, with RSA or DHE_RSA key exchange,
 * and the record layer that carries the application data afterwards.
 */
public final class TlsStreamPair
{
	// handshake states
	private static final int	HELLO_SENT = 0, SERVER_HELLO = 1, CERTIFICATE = 2, KEY_EXCHANGE = 3,
		FINISHED_SENT = 4, CIPHER_CHANGED = 5, DONE = 6;

	private InputStream	is;
	private OutputStream	os;
	private EntropyRandom	random;
	private RecordOutputStream	output;

	/**
	 * Advances HELLO_SENT to DONE; it starts at 0, which is HELLO_SENT.
	 */
	private int	state;
	private boolean	closed;
	private CipherSuite	suite;
	private CipherSuite	readSuite;
	/**
	 * suite is the server's choice; writeSuite and readSuite stay null, meaning plaintext records,
	 * until each direction's change_cipher_spec.
	 */
	private CipherSuite	writeSuite;

	private byte[]	clientRandom = new byte[32];
	private byte[]	serverRandom = new byte[32];
	private byte[]	masterSecret;
	private RSAKeyParameters	serverKey;
	private BigInteger	dhP, dhG, dhYs;

	/**
	 * Every handshake message sent, and every one received except the server's Finished, in order,
	 * as the Finished hash input.
	 */
	private ByteArrayOutputStream	handshakeLog = new ByteArrayOutputStream();
	/**
	 * Received handshake bytes that do not yet make up a whole message.
	 */
	private byte[]	handshakeQueue = new byte[0];
	private byte[]	appData = new byte[0];
	/**
	 * Read position within appData, the current application record.
	 */
	private int	appPos;

	private final InputStream	input = new InputStream()
	{
		public int read() throws IOException
		{
			byte[]	b = new byte[1];
			// Returns -1 once the connection is closed and no data is left.
			return readData(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			return readData(b, off, len);
		}

		public int available()
		{
			return appData.length - appPos;
		}

		public void close() throws IOException
		{
			TlsStreamPair.this.close();
		}
	};


	public TlsStreamPair(InputStream is, OutputStream os)
	{
		this.is = is;
		this.os = os;
		this.output = new RecordOutputStream(this);
		this.random = new EntropyRandom();
		// Seeds the generator before start draws clientRandom.
		random.addEntropy(new SeedGenerator().generateSeed(20, true));
	}


	/**
	 * Runs the handshake; returns once the server's Finished message has been verified.
	 */
	public void	start(ProtocolConstants constants)
		throws IOException
	{
		random.generateBytes(clientRandom);
		ByteArrayOutputStream	hello = new ByteArrayOutputStream();
		TlsUtils.writeVersion(hello);
		hello.write(clientRandom);
		// Empty session id, so a full handshake always follows.
		hello.write(0);	// no session id
		CipherSuites.writeSupportedSuites(hello);
		hello.write(1);	// one compression method: null
		hello.write(0);
		writeHandshake((short) 1, hello.toByteArray());

		// A fatal alert or bad message throws out of this loop, so start returns only in state
		// DONE.
		while (state != DONE)
		{
			readRecord();
		}
	}


	public InputStream	getInputStream()
	{
		return input;
	}


	public OutputStream	getOutputStream()
	{
		return output;
	}


	public void	writeData(byte[] buf, int offset, int len)
		throws IOException
	{
		if (closed)
		{
			throw new IOException("TLS connection is closed");
		}
		while (len > 0)
		{
			// Records carry at most 16384 bytes; 40000 bytes go out as 16384, 16384 and 7232.
			int	n = Math.min(len, 1 << 14);
			writeRecord((short) 23, buf, offset, n);
			offset += n;
			len -= n;
		}
	}


	public void	flush()
		throws IOException
	{
		os.flush();
	}


	public void	close()
		throws IOException
	{
		if (!closed)
		{
			// A warning-level alert, so close() sends close_notify without throwing.
			failWithError((short) 1, (short) 0);	// close_notify
		}
	}


	/**
	 * Sends the alert and closes the connection; a fatal alert also throws.
	 */
	protected void	failWithError(short alertLevel, short alertDescription)
		throws IOException
	{
		if (!closed)
		{
			// closed is set before writing so the alert is sent only once, and both streams close
			// even if writing fails.
			closed = true;
			try
			{
				writeRecord((short) 21, new byte[] { (byte) alertLevel, (byte) alertDescription }, 0, 2);
			}
			finally
			{
				is.close();
				os.close();
			}
		}
		// A fatal level throws even on a connection that is already closed.
		if (alertLevel == 2)
		{
			throw new IOException("TLS failure, alert " + alertDescription);
		}
	}


	private int	readData(byte[] b, int off, int len)
		throws IOException
	{
		// Non-application records are consumed until data arrives; a closed connection with
		// nothing buffered reports end of stream.
		while (appPos == appData.length)
		{
			if (closed)
			{
				return -1;
			}
			readRecord();
		}
		// At most the rest of the current record is returned per call.
		len = Math.min(len, appData.length - appPos);
		System.arraycopy(appData, appPos, b, off, len);
		appPos += len;
		return len;
	}


	private void	readRecord()
		throws IOException
	{
		// Record header: one type byte, the version, then a 16-bit length.
		short	type = TlsUtils.readUint8(is);
		TlsUtils.readAndCheckVersion(is, this);
		byte[]	buf = new byte[TlsUtils.readUint16(is)];
		TlsUtils.readFully(buf, is);
		if (readSuite != null)
		{
			buf = readSuite.processRecord(type, buf, 0, buf.length, this);
		}

		switch (type)
		{
			case 20:	// change_cipher_spec
				// Accepted only after our Finished was sent; readSuite then decrypts every record
				// after this one.
				if (state != FINISHED_SENT || buf.length != 1 || buf[0] != 1)
				{
					failWithError((short) 2, (short) 10);
				}
				readSuite = suite;
				state = CIPHER_CHANGED;
				break;
			case 21:	// alert
				// A fatal or truncated alert closes both streams and throws without sending an
				// alert back.
				if (buf.length < 2 || buf[0] == 2)
				{
					closed = true;
					is.close();
					os.close();
					throw new IOException("TLS alert received: " + (buf.length < 2 ? -1 : buf[1]));
				}
				// A close_notify from the server is answered with our own, after which readData
				// reports end of stream.
				if (buf[1] == 0)
				{
					close();
				}
				break;
			case 22:	// handshake
				handshakeQueue = Arrays.concatenate(handshakeQueue, buf);
				while (handshakeQueue.length >= 4)
				{
					// Each message has a type byte and a 24-bit length; a queue of 10 bytes
					// announcing length 20 waits for more records.
					int	len = ((handshakeQueue[1] & 0xff) << 16) | ((handshakeQueue[2] & 0xff) << 8) | (handshakeQueue[3] & 0xff);
					if (handshakeQueue.length < 4 + len)
					{
						break;
					}
					short	msgType = (short) (handshakeQueue[0] & 0xff);
					byte[]	body = Arrays.copyOfRange(handshakeQueue, 4, 4 + len);
					if (msgType != 20)
					{
						// The server's Finished is left out because its verify data covers the
						// messages before it.
						handshakeLog.write(handshakeQueue, 0, 4 + len);
					}
					handshakeQueue = Arrays.copyOfRange(handshakeQueue, 4 + len, handshakeQueue.length);
					processHandshake(msgType, body);
				}
				break;
			case 23:	// application_data
				if (state != DONE)
				{
					failWithError((short) 2, (short) 10);
				}
				// readData calls readRecord only when appData is used up, so no unread bytes are
				// replaced.
				appData = buf;
				appPos = 0;
				break;
			default:
				failWithError((short) 2, (short) 10);
		}
	}


	private void	processHandshake(short type, byte[] body)
		throws IOException
	{
		ByteArrayInputStream	in = new ByteArrayInputStream(body);

		switch (type)
		{
			case 2:	// server_hello
				expect(state == HELLO_SENT);
				TlsUtils.readAndCheckVersion(in, this);
				TlsUtils.readFully(serverRandom, in);
				// The session id is skipped unused.
				in.skip(TlsUtils.readUint8(in));	// session id
				suite = CipherSuites.createSuite(TlsUtils.readUint16(in), this);
				// Only the null compression method (0) is accepted; anything else fails with
				// illegal_parameter.
				if (TlsUtils.readUint8(in) != 0)
				{
					failWithError((short) 2, (short) 47);
				}
				state = SERVER_HELLO;
				break;

			case 11:	// certificate
				expect(state == SERVER_HELLO);
				CertificateStructure[]	certs = CertificateList.parse(in).getCertificates();
				AsymmetricKeyParameter	key = null;
				try
				{
					key = PublicKeyFactory.createKey(certs[0].getSubjectPublicKeyInfo());
				}
				catch (Exception e)
				{
				}
				// A key that failed to parse is null here and gets the same alert as a non-RSA
				// key.
				if (!(key instanceof RSAKeyParameters))
				{
					failWithError((short) 2, (short) 43);	// unsupported_certificate
				}
				serverKey = (RSAKeyParameters) key;
				state = CERTIFICATE;
				break;

			case 12:	// server_key_exchange, DHE_RSA only
				expect(state == CERTIFICATE && suite.getId() == 5);
				byte[]	p = readOpaque16(in);
				byte[]	g = readOpaque16(in);
				byte[]	ys = readOpaque16(in);
				// The raw parameters with their three 2-byte length prefixes; p of 128, g of 1 and
				// ys of 128 bytes give 263 bytes.
				byte[]	params = Arrays.copyOfRange(body, 0, 6 + p.length + g.length + ys.length);
				byte[]	signature = readOpaque16(in);
				byte[]	signed = hash(Arrays.concatenate(clientRandom, serverRandom, params));
				// rsa returns null for an invalid signature block, which makes the comparison
				// fail.
				if (!Arrays.areEqual(signed, rsa(false, signature)))
				{
					failWithError((short) 2, (short) 51);	// decrypt_error
				}
				dhP = new BigInteger(1, p);
				dhG = new BigInteger(1, g);
				dhYs = new BigInteger(1, ys);
				state = KEY_EXCHANGE;
				break;

			case 14:	// server_hello_done
				// server_hello_done comes straight after the certificate only for suite id 1;
				// suite id 5 needs a key exchange first.
				expect(state == CERTIFICATE && suite.getId() == 1 || state == KEY_EXCHANGE);
				sendKeyExchangeAndFinished();
				state = FINISHED_SENT;
				break;

			case 20:	// finished
				expect(state == CIPHER_CHANGED);
				if (!Arrays.areEqual(body, finishedData("server finished")))
				{
					failWithError((short) 2, (short) 40);
				}
				state = DONE;
				break;

			default:
				failWithError((short) 2, (short) 10);
		}
	}


	private void	sendKeyExchangeAndFinished()
		throws IOException
	{
		byte[]	premaster;
		byte[]	exchange;

		if (suite.getId() == 5)
		{
			// x has one bit fewer than p, so x < p.
			BigInteger	x = new BigInteger(dhP.bitLength() - 1, random);
			exchange = BigIntegers.asUnsignedByteArray(dhG.modPow(x, dhP));
			premaster = BigIntegers.asUnsignedByteArray(dhYs.modPow(x, dhP));
		}
		else
		{
			premaster = new byte[48];
			random.generateBytes(premaster);
			// The RSA premaster secret starts with the client version 3.1.
			premaster[0] = 3;	// client version 3.1
			premaster[1] = 1;
			exchange = rsa(true, premaster);
		}
		ByteArrayOutputStream	bos = new ByteArrayOutputStream();
		TlsUtils.writeUint16(exchange.length, bos);
		bos.write(exchange);
		writeHandshake((short) 16, bos.toByteArray());

		// Sent before writeSuite is set so it goes out in plaintext, while the Finished after it
		// is encrypted.
		writeRecord((short) 20, new byte[] { 1 }, 0, 1);
		masterSecret = new byte[48];
		// The master secret seed is client random then server random.
		TlsUtils.prf(premaster, TlsUtils.stringToBytes("master secret"), Arrays.concatenate(clientRandom, serverRandom), masterSecret);
		suite.generateKeyBlock(masterSecret, serverRandom, clientRandom);
		writeSuite = suite;
		// The verify data covers the ClientKeyExchange just logged by writeHandshake.
		writeHandshake((short) 20, finishedData("client finished"));
	}


	private void	expect(boolean condition)
		throws IOException
	{
		if (!condition)
		{
			failWithError((short) 2, (short) 10);	// unexpected_message
		}
	}


	/**
	 * PKCS#1 v1.5 with the server's key: encrypts, or recovers a signed block; null if it is not valid.
	 */
	private byte[]	rsa(boolean forEncryption, byte[] data)
	{
		PKCS1Encoding	cipher = new PKCS1Encoding(new RSAEngine());
		// Encryption is used for the premaster secret; the public-key decryption mode recovers the
		// hash the server signed.
		cipher.init(forEncryption, serverKey);
		try
		{
			return cipher.processBlock(data, 0, data.length);
		}
		catch (InvalidCipherTextException e)
		{
			return null;
		}
	}


	private byte[]	finishedData(String label)
	{
		byte[]	verifyData = new byte[12];
		// TLS 1.0 verify data is 12 bytes of PRF output over the handshake hash.
		TlsUtils.prf(masterSecret, TlsUtils.stringToBytes(label), hash(handshakeLog.toByteArray()), verifyData);
		return verifyData;
	}


	/**
	 * MD5 followed by SHA-1 of the data, 36 bytes.
	 */
	private static byte[]	hash(byte[] data)
	{
		byte[]	out = new byte[36];
		Link	md5 = new MD5Digest();
		Link	sha1 = new Sha1Digest();
		md5.write(data, 0, data.length);
		md5.read(out, 0);
		sha1.write(data, 0, data.length);
		// MD5 fills bytes 0 to 15 and SHA-1 bytes 16 to 35.
		sha1.read(out, 16);
		return out;
	}


	private static byte[]	readOpaque16(InputStream in)
		throws IOException
	{
		byte[]	value = new byte[TlsUtils.readUint16(in)];
		TlsUtils.readFully(value, in);
		return value;
	}


	private void	writeHandshake(short type, byte[] body)
		throws IOException
	{
		ByteArrayOutputStream	msg = new ByteArrayOutputStream();
		msg.write(type);
		TlsUtils.writeUint24(body.length, msg);
		msg.write(body);
		byte[]	bytes = msg.toByteArray();
		// Each outgoing message is logged with its 4-byte header before sending, as Finished
		// needs.
		handshakeLog.write(bytes, 0, bytes.length);
		writeRecord((short) 22, bytes, 0, bytes.length);
	}


	private void	writeRecord(short type, byte[] buf, int offset, int len)
		throws IOException
	{
		if (writeSuite != null)
		{
			// After change_cipher_spec, the record body becomes the MAC-ed, padded ciphertext and
			// its length replaces len.
			buf = writeSuite.computeMac(type, buf, offset, len);
			offset = 0;
			len = buf.length;
		}
		ByteArrayOutputStream	record = new ByteArrayOutputStream(5 + len);
		record.write(type);
		TlsUtils.writeVersion(record);
		TlsUtils.writeUint16(len, record);
		record.write(buf, offset, len);
		os.write(record.toByteArray());
		// Each record is written whole and flushed at once.
		os.flush();
	}


}
