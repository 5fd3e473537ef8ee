/*
 * Connects to a local message protocol service and exchanges Conv-BEB encoded discovery and
 * version events with it. connect opens either the service registry address or the subclass's
 * address, starts a MessageReader over the connection, and blocks on a private lock until
 * notified. It then reports the connected flag. parseDiscoveryResponse fills serviceName from the
 * reply's service records. A static counter supplies discovery ids to all instances.
 */
package email40.app.event;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.s40.io.LocalStreamProtocolConnection;

import email40.app.util.BaseHandler;

import java.io.IOException;

import javax.microedition.io.Connector;

public abstract class DiscoveryClient {
    /**
     * Used by the send methods. disconnect closes it and sets it to null, so sends made after that
     * fail inside their catch.
     */
    protected LocalMessageProtocolConnection connection;
    /**
     * connect waits on this object, and getLock exposes it to package classes so they can notify
     * it.
     */
    private Object lock = new Object();
    private MessageReader worker = null;
    private LocalStreamProtocolConnection streamConnection = null;
    protected String serviceName = null;
    /**
     * When false, connect targets the service registry instead of getServiceAddress. It is set
     * back to true after each service record parses.
     */
    protected boolean discoveryEnabled = true;
    /**
     * Element 0 is the major and element 1 the minor version. The getters return -1 when the array
     * is missing or too short.
     */
    protected int[] protocolVersions = null;
    /**
     * Shared by all instances; the first constructor sets it to 1.
     */
    private static int discoveryCounter;
    protected boolean connected = false;
    protected boolean stopRequested = false;
    protected BaseHandler owner = null;

    protected abstract String getServiceAddress();

    protected abstract String getServiceName();

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isStopRequested() {
        return stopRequested;
    }

    protected DiscoveryClient() {
        // The first client created makes the next discovery id 2; later clients continue the sequence.
        if (discoveryCounter == 0) {
            discoveryCounter = 1;
        }
    }

    /**
     * Retrieves the major version number of the service to which we're
     * connected.
     *
     * @return the service's major version number
     */
    public final int getVersionMajor() {
        if ((protocolVersions != null)
                && (protocolVersions.length >= 1)) {
            return protocolVersions[0];
        }

        return -1;
    }

    /**
     * Retrieves the minor version number of the service to which we're
     * connected.
     *
     * @return the service's minor version number
     */
    public final int getVersionMinor() {
        if ((protocolVersions != null)
                && (protocolVersions.length >= 2)) {
            return protocolVersions[1];
        }

        return -1;
    }

    public boolean connect(BaseHandler aListener) {
        try {
            String aAddress = null;
            if (!discoveryEnabled) {
                aAddress = "localmsg://nokia.sa.service-registry";
            } else {
                aAddress = this.getServiceAddress();
                if (!aAddress.startsWith("localmsg://")) {
                    aAddress = "localmsg://" + aAddress;
                }
            }
            owner = aListener;
            connection = (LocalMessageProtocolConnection) Connector.open(aAddress);
            synchronized (lock) {
                // The reader is created while the lock is held, so a notify on lock from another
                // thread can only arrive after wait has released the monitor.
                worker = new MessageReader(this, connection, this);
                lock.wait();
            }
        } catch (Exception e) {
        }
        // Any failure, including an interrupted wait, is swallowed, and the current connected
        // value is returned.
        return (connected);
    }

    public void disconnect(boolean stopReceive) {
        // Without stopReceive the reader is left running. connected, connection and
        // streamConnection are cleared either way.
        if ((stopReceive == true) && (worker != null)) {
            worker.requestStop();
        }

        try {
            connection.close();
        } catch (Exception e) {
        }
        this.connected = false;
        connection = null;
        streamConnection = null;
    }

    public void requestStop() {
        // Takes effect only while connected, and this class never resets it.
        if (this.connected && !this.stopRequested) {
            this.stopRequested = true;
        }
    }

    protected abstract void onMessage(LocalMessageProtocolMessage msg);

    public static int nextDiscoveryId() {
        // Wraps after 255. Example: counter 254 yields 255, and counter 255 yields 1.
        return (discoveryCounter = discoveryCounter % 255 + 1);
    }

    public Object getAttribute(int anAttribute) {
        return null;
    }

    public boolean isReady() {
        return (true);
    }

    protected final boolean isDiscoveryEnabled() {
        return (discoveryEnabled);
    }

    /**
     * Sends a Discovery event filtered on getServiceAddress with notify_support set to false.
     * Encoding or send failures are ignored.
     */
    protected final void sendDiscovery() {
        try {
            DataEncoder anEncoder = new DataEncoder("Conv-BEB");

            anEncoder.putStart(14, "event");
            anEncoder.put(13, "name", "Discovery");
            anEncoder.put(2, "discovery_id", DiscoveryClient.nextDiscoveryId());
            anEncoder.put(0, "notify_support", false);
            anEncoder.putStart(15, "service_filter");
            anEncoder.put(10, "service", this.getServiceAddress());
            anEncoder.putEnd(15, "service_filter");
            anEncoder.putEnd(14, "event");
            byte[] aBuffer = anEncoder.getData();
            connection.send(aBuffer, 0, aBuffer.length);
        } catch (Exception e) {
        }
    }

    protected final void parseDiscoveryResponse(LocalMessageProtocolMessage aMessage) {
        try {
            DataDecoder aDecoder = new DataDecoder("Conv-BEB", aMessage.getData(), 0, aMessage.getLength());

            // Get the event.
            aDecoder.getStart(14);

            // Get the control name.
            String aControlName = aDecoder.getString(13);
            aControlName = aControlName.toLowerCase();

            // Get the discovery ID.
            aDecoder.getInteger(2);

            aDecoder.getString(10);

            // Start the array of service records.
            aDecoder.getStart(16);

            boolean done = false;
            // Each iteration reads one service record. The IOException at the end of the array
            // stops the loop, so serviceName holds the last record's name.
            while (!done) {
                try {
                    // Start a service record.
                    aDecoder.getStart(14);

                    // Skip the service address.
                    aDecoder.getString(10);

                    // Get the service name.
                    this.serviceName = aDecoder.getString(12);

                    aDecoder.getString(10);

                    aDecoder.getString(11);

                    aDecoder.getString(10);

                    // Skip the attributes.
                    aDecoder.getByteArray();

                    // Done with the service record.
                    aDecoder.getEnd(14);

                    this.discoveryEnabled = true;
                } catch (IOException exc) {
                    // Expect IOException at the end of the array.
                    done = true;
                    aDecoder.getEnd(16);
                }
            }
            // Done with the event
            aDecoder.getEnd(14);
        } catch (Exception aException) {
        }
    }

    protected void onDisconnected() {
    }

    static void sendProtocolVersion(DiscoveryClient aListener, String aServiceMajor) {
        try {
            DataEncoder anEncoder = new DataEncoder("Conv-BEB");

            anEncoder.putStart(14, "event");
            anEncoder.put(13, "name", "Common");
            anEncoder.putStart(14, "message");
            anEncoder.put(13, "name", "ProtocolVersion");
            anEncoder.put(10, "version", aServiceMajor);
            anEncoder.putEnd(14, "message");
            anEncoder.putEnd(14, "event");

            byte[] aBuffer = anEncoder.getData();
            aListener.connection.send(aBuffer, 0, aBuffer.length);
        } catch (Exception axception) {
            // Unlike sendDiscovery, failures here reach the caller as unchecked throws.
            throw rethrow(axception);
        }
    }

    static Object getLock(DiscoveryClient client) {
        return client.lock;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
