/*
 * An unchecked exception for TLS failures that carries only a message.
 */
package email40.app.tls;

public final class TlsException extends RuntimeException
{


	public	TlsException(String message)
	{
		super(message);
	}


}
