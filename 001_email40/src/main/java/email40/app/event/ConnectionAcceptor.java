package email40.app.event;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.nokia.mid.s40.io.LocalProtocolServerConnection;

import java.io.IOException;

/**
 * Accepts incoming connections and creates a session for each incoming connection
 */
final class ConnectionAcceptor implements Runnable
{

	private MessageService owner;
	private LocalProtocolServerConnection serverConnection;	
	private LocalMessageProtocolConnection acceptedConnection;
	private final MessageService service;
	
	ConnectionAcceptor(MessageService service, LocalProtocolServerConnection connection, MessageService owner)
	{
		this.service = service;
		this.owner = owner;
		this.serverConnection = connection;
		// Start acceptor thread
		Thread thread = new Thread(this);
		// The thread starts inside the constructor, so connections may be accepted before the
		// constructor returns.
		thread.start();
	}
	
	public final void run()
	{
		while(true)
		{
			// Wait for incoming connection
			try 
			{
				// Blocks until a client connects. Closing the server connection in
				// MessageService.stop() makes this throw, which is the only way the loop ends.
				acceptedConnection = ((LocalMessageProtocolServerConnection)serverConnection).acceptAndOpen();
			} 
			catch (IOException e) 
			{
				// Connection has been closed
				return;
			}
			// Session IDs come from the owner's counter and start at 1.
			if(acceptedConnection != null)
			{
				// Register a session for the new connection
				service.sessions.addElement(new LocalConnectionHandler(acceptedConnection, owner, MessageService.nextSessionId(owner)));				
			}
		}
	}	
	
}
