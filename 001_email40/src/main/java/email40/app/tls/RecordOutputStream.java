package email40.app.tls;

import java.io.IOException;
import java.io.OutputStream;

public final class RecordOutputStream extends OutputStream
{
	
	private byte[]	buffer;
	private TlsStreamPair	protocol;


	RecordOutputStream(TlsStreamPair protocol)
	{
		this.buffer = new byte[1];
		this.protocol = protocol;
	}


	/**
	 * Passes the data on to the protocol.
	 * 
	 * @throws IOException 
	 */
	public final void	write(byte buffer[], int offset, int length)
		throws IOException
	{
		protocol.writeData(buffer, offset, length);
	}

    public final void write(int b) throws IOException
    {
    	buffer[0] = (byte)b;
    	this.write(buffer, 0, 1);
    }

	/**
	 * Close this output stream.
	 *
	 * @throws IOException
	 */
	public final void close()
		throws IOException
	{
		protocol.close();
	}


	/**
	 * Flush this outputstream.
	 *
	 * @throws IOException
	 */	
	public final void flush()
		throws IOException
	{
		protocol.flush();
	}


}
