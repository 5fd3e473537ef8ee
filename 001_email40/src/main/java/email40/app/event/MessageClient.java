package email40.app.event;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * Base class for local message protocol clients
 */
public abstract class MessageClient
{

	// Local message protocol connection for sending and receiving messages 
	protected LocalMessageProtocolConnection connection;
	
	// Local message reader
	private LocalMessagePump reader;

	// Transaction ID counter
	private static int transactionCounter;

	/**
	 * Constructs a new client
	 */
	protected MessageClient()
	{
		
	}
	
	/**
	 * Connects to local message server
	 */
	public final void connect() throws IOException
	{
		String serverAddress = getConnectionUrl();
		try
		{
			// If the service is absent, connect() returns normally with no reader started and
			// connection unchanged.
			connection = (LocalMessageProtocolConnection)Connector.open(serverAddress);
			// Start watching for incoming messages
			reader = new LocalMessagePump(this, connection, this);
			
			// Send supported protocol versions
			MessageClient client = this;
			try 
			{
				DataEncoder msg = new DataEncoder("Conv-BEB");
				msg.putStart(14, "event");
				msg.put(13, "name", "Common");
				msg.putStart(14, "message");
				msg.put(13, "name", "ProtocolVersion");
				// Advertises protocol versions 1.0 through 1.3 as a pattern.
				msg.put(10, "version", "1.[0-3]");
				msg.putEnd(14, "message");
				msg.putEnd(14, "event");
				byte[] msgData = msg.getData();

				if(client.connection != null)
		        {
					client.connection.send(msgData, 0, msgData.length);
		        }
			} 
			catch (Exception e)
			{
				reader.stop();
				reader = null;
				if(connection != null)
				{
					try
					{
						connection.close();
					}
					catch(IOException ex)
					{
					}
					connection = null;
				}
				throw e;
			}
		}
		catch(ConnectionNotFoundException e)
		{
			// The service was not found
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Disconnect from local message server
	 */
	public void disconnect()
	{
		// The reader is stopped and the connection is closed.
		if(reader != null)
		{
			reader.stop();
		}
		if(connection != null)
		{
			try
			{
				connection.close();
			}
			catch(IOException e)
			{
			}
			connection = null;
		}
	}
	
	/**
	 * Process incoming messages
	 * 
	 * @param msg incoming message
	 */
	protected abstract void onMessage(LocalMessageProtocolMessage msg);

	/**
	 * Parse incoming message
	 */
	protected final int parseMessage(LocalMessageProtocolMessage msg)
	{
		// 2 is returned for a Common event without a message tag, or for a ProtocolVersion or
		// unrecognised message. 3 is returned for an Error message or a parse failure, and 4 for
		// any non-Common event.
		int errorCode = 2;
		try
		{
			DataDecoder decoder = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());
			decoder.getStart(14);
			String name = decoder.getString(13);
			if(name.equals("Common"))
			{
				String tag = decoder.getName();
				
				if(tag.equals("message"))
				{
					// Check struct and extract
					decoder.getStart(14);
					
					String messageName = decoder.getString(13);
					if(messageName.equals("ProtocolVersion"))
					{
						decoder.getString(10);
					}
					else if(messageName.equals("Error"))
					{
						errorCode = 3;
						// Read error description
						decoder.getString(10);
					}
					
					decoder.getEnd(14);
				}
			}
			else
			{
				errorCode = 4;
			}
		}
		catch(Exception e)
		{
			// Could not parse received message, return error
			errorCode = 3;
		}
		return errorCode;
	}
	
	/**
	 * Returns the URL of the local message server the client is trying to connect to
	 */
	protected abstract String getConnectionUrl();
	
	/**
	 * Generates new transaction ID for queuing jobs, cycling from 1 to 255
	 */
	public static int nextTransactionId()
	{
		// IDs cycle 1..255 and are never 0. For example, 0→1, 254→255, 255→1 (255 % 255 = 0).
		return transactionCounter = ((transactionCounter % 0xFF) + 1);
	}
	
	static Class loadedClass;
	
	static Class loadClass(String className)
	{
		try 
		{
			return (Class.forName(className));
		} 
		catch (ClassNotFoundException e) 
		{
			// The checked ClassNotFoundException is rethrown as an Error, so callers need no
			// catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
