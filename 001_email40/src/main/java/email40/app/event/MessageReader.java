package email40.app.event;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.util.StringUtils;

/**
 * Reads incoming data from a local message service
 */
final class MessageReader implements Runnable
{
	private DiscoveryClient owner;
	private LocalMessageProtocolConnection connection;	
	private volatile boolean finished;
	private final DiscoveryClient service;
	
	MessageReader(DiscoveryClient service, LocalMessageProtocolConnection connection, DiscoveryClient owner)
	{
		this.service = service;
		finished = false;
		this.finished = false;
		this.owner = owner;
		this.connection = connection;

		// Start reader thread
		Thread thread = new Thread(this);
		thread.start();
	}
	
	public final void run()
	{
		LocalMessageProtocolMessage msg = null;
		try
		{
			
			String major = "2.0";
			// If discovery is not enabled, use protocol 2.0
			if(!owner.isDiscoveryEnabled())
			{
				major = "2.0";
			}
			else
			{
				// Otherwise use the client's own protocol version
				major = owner.getServiceName();
			}
			
			// The reply buffer is allocated before the version is sent, so the response can be
			// received straight after.
			msg = (LocalMessageProtocolMessage)connection.newMessage(null);
			
			// Send protocol version message to server
			DiscoveryClient.sendProtocolVersion(owner, major);
			// Load response and parse
			connection.receive(msg);
			
			// Parse protocol version
			String versionParams = LocalMessageCodec.decodeMessageVersion(msg.getData(), msg.getLength(), null, null);
			service.protocolVersions = StringUtils.tokenize(versionParams);
			// The session continues only when the reply holds at least two version tokens.
			// Otherwise the thread ends and waiters are woken.
			if(service.protocolVersions != null && service.protocolVersions.length >= 2)
			{
				service.onDisconnected();
				
				if(!owner.isDiscoveryEnabled())
				{
					int retry = 0;
					// The discovery exchange runs at most once. finished is set afterwards in
					// every case, so the message loop below never runs on this path.
					final int maxRetries = 1;
					
					// Retry discovery while it is not enabled
					while(retry < maxRetries && !owner.isDiscoveryEnabled())
					{
						
						// Send discovery request
						owner.sendDiscovery();
						
						// Read discovery message
						msg = (LocalMessageProtocolMessage)connection.newMessage(null);
						connection.receive(msg);
						// Parse response
						owner.parseDiscoveryResponse(msg);
						
						if(owner.isDiscoveryEnabled())
						{
							owner.disconnect(false);
							owner.connect(owner.owner);
						}
						else
						{
							retry++;
							// Sleep for a while to avoid flooding
							try { Thread.sleep(1000); }catch(InterruptedException e) { }
						}
					}
					finished = true;
				}
				else
				{	
					// connected is set before notifyAll, so woken waiters see it.
					owner.connected = true;
					// Notify waiting clients
					synchronized(DiscoveryClient.getLock(owner))
					{
						DiscoveryClient.getLock(owner).notifyAll();
					}
				}
				
				// finished is checked only between messages, so requestStop takes effect only
				// after the next receive returns.
				while(!finished)
				{
					// Read and process message
					msg = (LocalMessageProtocolMessage)connection.newMessage(null);
					connection.receive(msg);
					owner.onMessage(msg);
				}
			}
		} 
		catch (Exception e) 
		{
			// Only a failure of the owner's current connection ends the session; a connection
			// already replaced by disconnect and connect leaves the new session as it is.
			if(owner.connection == connection)
			{
				owner.connected = false;
			}
		}
		// Waiters are woken on every exit, including failures, so they must check connected rather
		// than assume success.
		synchronized(DiscoveryClient.getLock(this.owner))
		{
			DiscoveryClient.getLock(this.owner).notifyAll();
		}
	}
	
	/**
	 * Stop the reader thread
	 */
	public final void requestStop()
	{
		finished = true;
	}
	
}
