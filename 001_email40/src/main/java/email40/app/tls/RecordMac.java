/*
 * Keeps one keyed HMAC and a running 64-bit sequence number for TLS record MACs. Each calculateMac
 * call hashes the sequence number, record type, version 3.1, fragment length and fragment, then
 * advances the count.
 */
package email40.app.tls;

import email40.app.transport.Link;
import email40.app.macs.Hmac;
import email40.app.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class which holds and processes all data related to MAC calculation.
 */
public final class RecordMac
{
	private Hmac	hmac;
	/**
	 * Incremented on every calculateMac call, so calls must follow the exact order of records; a
	 * skipped or repeated call shifts every later MAC.
	 */
	private long	sequenceNumber;

	
	protected RecordMac(Link digest, byte[] serverMacSecret, int offset, int length)
	{
		hmac = new Hmac(digest);
		KeyParameter key = new KeyParameter(serverMacSecret, offset, length);
		hmac.init(key);
		sequenceNumber = 0;
	}


	protected final int	getMacSize()
	{
		return hmac.getMacSize();
	}


	/**
	 * Calculate the Message Authentication Code.
	 */	
	protected final byte[]	calculateMac(short type, byte[] data, int offset, int length)
	{
		try
		{
			byte[]	ret;
			ByteArrayOutputStream	bos = new ByteArrayOutputStream();
			{
				// write sequence number
				long	sn = sequenceNumber++;
				OutputStream	os = bos;
				// Writes eight bytes, most significant first. OutputStream.write keeps only the
				// low 8 bits of each shifted value, so sn 258 gives six zero bytes, then 1, then
				// 2.
				os.write((int)(sn >> 56));
				os.write((int)(sn >> 48));
				os.write((int)(sn >> 40));
				os.write((int)(sn >> 32));
				os.write((int)(sn >> 24));
				os.write((int)(sn >> 16));
				os.write((int)(sn >> 8));
				os.write((int)sn);
			}
			
			bos.write(type);	// type field
			TlsUtils.writeVersion(bos);	// protocol version
			TlsUtils.writeUint16(length, bos);
			bos.write(data, offset, length);	// fragment
			ret	= bos.toByteArray();
			hmac.update(ret, 0, ret.length);
			ret = new byte[hmac.getMacSize()];
			hmac.doFinal(ret, 0);
			hmac.reset();
			return ret;
		}			
		catch (IOException ioe)
		{
			throw new IllegalStateException("Internal error during mac calculation");
		}
	}


}
