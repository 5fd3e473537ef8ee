package email40.app.event;

import com.nokia.mid.s40.io.LocalProtocolServerConnection;
import com.nokia.mid.s40.io.ServiceArchitectureServerConnection;
import com.nokia.mid.s40.service_api_utils.ProtocolVersion;
import com.nokia.mid.s40.service_api_utils.ServiceAPI;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Provides a base class for implementing local message servers.
 * A derived class should implement handleData() to provide
 * application specific processing for received messages.
 * 
 */
public abstract class MessageService
{

	private LocalProtocolServerConnection serverConnection;
	private ConnectionAcceptor acceptor;
	private int sessionCounter;
	protected Vector sessions = new Vector();
	private int state = STOPPED;


    /**
     * Service stopped.
     */
	public static final int STOPPED = 0x04;

    /**
     * Service started. Entering this state registers the service.
     */
	public static final int RUNNING = 0x02;

    /**
     * Service starting state.
     */
	public static final int STARTING = 0x01;

    /**
     * Service stopping state.
     */
	public static final int STOPPING = 0x03;
	
    /**
     * Called when a message is received from a client connection.
     * This method should be implemented in derived classes to process the
     * received data and respond to clients.
     * 
     * @param buffer received data
     * @param len length of received data
     * @param writer session of the client connection
     * 
     * @return processing result
     */
	protected abstract int handleData(byte[] buffer, int len, LocalConnectionHandler writer);
	
	/**
	 * Called when a connection is closed
	 */
	protected abstract void detachSession(LocalConnectionHandler writer);
	
    /**
     * Called when the service is stopped.
     */
	protected abstract void onStop();
	
    /**
     * Returns the name of the service.
     * 
     * @return service name
     */
	protected abstract String getServiceName();
	
	/**
     * Returns the local message port name the service listens on.
     * 
     * @return port name
     */
	protected abstract String getPortName();
	
    /**
     * Returns the service type.
     * 
     * @return server type
     */
	protected abstract String getServiceType();
	
	/**
     * Return protocol version suffix
     * 
     * @return suffix appended after the protocol major and minor version
     */
	protected abstract String getBuildSuffix();
        
    /**
     * Get the service attributes string.
     * 
     * @return service attributes, registered as UTF-8 bytes
     */
    protected abstract String getServiceAttributes();
    
    /**
     * Get the service description.
     * 
     * @return service description
     */
    protected abstract String getServiceDescription();

    /**
     * Default constructor.
     */
    protected MessageService()
    {
    	acceptor = null;
    	serverConnection = null;
    	sessionCounter = 0;
    }


    public final void start()
    {
        try
        {
        	setState(STARTING);
            serverConnection = (LocalProtocolServerConnection) Connector.open("localmsg://:"+getPortName());
        	acceptor = new ConnectionAcceptor(this, serverConnection, this);
        	setState(RUNNING);
        }
        catch (Exception e)
        {
            // Opening the server connection failed
            stop();
        }
    }

    public final void stop()
    {
        try
        {
        	setState(STOPPING);
        	// Closing the server connection ends the acceptor thread through the IOException
        	// thrown by acceptAndOpen.
        	if(serverConnection != null)
        	{
				((Connection) serverConnection).close();
				serverConnection = null;
        	}
        }
        catch(IOException e)
        {
        	
        }
        // Sessions are closed only if an acceptor was created. onStop() and the STOPPED state run
        // even when start() had failed.
        if(acceptor != null)
        {
        	// Close sessions
        	for(int sessionId = 0; sessionId < sessions.size(); sessionId++)
        	{
        		LocalConnectionHandler session = (LocalConnectionHandler)sessions.elementAt(sessionId);
        		if(session != null)
        		{
        			// Let derived class clean up
        			detachSession(session);
        			
        			// Close connection
        			session.stop();
        		}
        	}
        	// Remove sessions
        	sessions.removeAllElements();	
        	acceptor = null;
        }
		onStop();
        setState(STOPPED);
    }

	protected final synchronized int setState(int newState)
	{
		int oldState = state;
		// Setting the current state again does nothing and does not register a second time. The
		// previous state is always returned.
		if (state != newState)
		{
			state = newState;
			switch(state)
			{
				// Only entering RUNNING has an effect, which is registering with the service
				// registry. Registration needs serverConnection, so RUNNING should be set only
				// after start() has opened it. The fall-through into default just breaks.
				case RUNNING:
				{
					// Register with the service registry
					registerService(serverConnection);
				}
				default:
				{
					break;
				}					
			}
		}
		return oldState;
	}
	
	protected final synchronized int getState()
	{
		return state;
	}

	
	public final void removeSession(int id)
	{
		int ix = findSession(id);
		// findSession returns -1 for an unknown ID, so removing a missing session is a no-op.
		// detachSession runs before close, so the subclass still sees an open session.
		if(ix >= 0 && ix < sessions.size())
		{
			LocalConnectionHandler session = (LocalConnectionHandler)sessions.elementAt(ix);
			// Let subclass clean up
			detachSession(session);
			session.stop();
			sessions.removeElementAt(ix);
		}
	}
	
	public final int findSession(int id)
	{
		for(int ix = 0; ix < sessions.size(); ix++)
		{
			LocalConnectionHandler s = (LocalConnectionHandler)sessions.elementAt(ix);
			if(s != null && s.getSessionId() == id)
			{
				return ix;
			}
		}
		return -1;
	}

       
	private boolean registerService(LocalProtocolServerConnection registeredConnection)
	{
		boolean result = false;
		// Only registry-capable connections can register, and any other kind yields false. An
		// IOException, including an unsupported UTF-8 encoding, also yields false.
		if (registeredConnection instanceof ServiceArchitectureServerConnection)
		{
			try
			{				
				String attributes = getServiceAttributes();
				byte[] bytes = attributes.getBytes("UTF-8");
				((ServiceArchitectureServerConnection)registeredConnection).registerWithServiceRegistry(getServiceName(), getServiceType(), getServiceDescription(), bytes);
				result = true;
			}
			catch (IOException e)
			{
		          return result;
			}
		}
		return result;
	}

	public final String resolveVersion(String major, String minor)
	{
		String protVer = "";
		// A null major, a major of 10 or more characters, or no matching version all yield "". For
		// example, a match of 1.3 with suffix "b" gives "1.3.b".
		if (major != null && major.length() < 10)
		{
			ProtocolVersion version = ServiceAPI.matchVersion(major, minor);
			if(version != null)
			{
				protVer = Integer.toString((int)version.getMajorVersion()) + "." + Integer.toString((int)version.getMinorVersion()) + "." + getBuildSuffix();
			}
		}
		return protVer;
	}

	static int nextSessionId(MessageService service)
	{
		// Pre-increment, so the first ID is 1.
		return (++service.sessionCounter);
	}
}
