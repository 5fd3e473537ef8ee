package email40.app.event;

import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import email40.app.util.StringUtils;

import java.io.IOException;

/**
 * Serves one local message connection on a thread started by the constructor. It performs the
 * handshake first, then passes every received message to the owner. If the handshake fails or
 * receiving throws, the session is removed from the owner. Leaving the loop through stopRequested
 * returns without removing it.
 */
public final class LocalConnectionHandler implements Runnable {
    private MessageService owner;
    private LocalMessageProtocolConnection connection;
    private int sessionId;
    private boolean stopRequested;
    private boolean closeRequested;

    LocalConnectionHandler(LocalMessageProtocolConnection connection, MessageService owner, int sessionId) {
        this.owner = owner;
        this.connection = connection;
        this.sessionId = sessionId;
        this.stopRequested = false;
        this.closeRequested = false;

        // The thread starts inside the constructor, so every field must be assigned before this
        // line.
        Thread worker;
        (worker = new Thread(this)).start();
    }

    /**
     * Retrieves the local message protocol session identifier associated with
     * this session.
     *
     * @return the local message protocol session identifier
     */
    public final int getSessionId() {
        return sessionId;
    }

    /**
     * Retrieves the Local Message Protocol connection associated session
     *
     * @return the LocalMessageProtocolConnection of this session
     */
    public final LocalMessageProtocolConnection getConnection() {
        return connection;
    }

    /**
     * Set the closeRequested variable to true to indicate that the session
     * should be terminated promptly.
     */
    public final void requestClose() {
        closeRequested = true;
    }

    /**
     * Indicates whether the session has been requested to close or not.
     *
     * @return true if close has been requested; false otherwise
     */
    public final boolean isCloseRequested() {
        return closeRequested;
    }

    /**
     * Performs the protocol version handshake and then passes received
     * messages to the owner.
     */
    public final void run() {
        byte[] aData = new byte[4096];
        int aCount = 0;
        String version = null;
        boolean successfulHandshake = false;

        try {
            // attempt to read a message
            aCount = connection.receive(aData);
        } catch (IOException e) {
        }
        try {
            // Assume the data is an event message.
            // Exchange ProtocolVersion messages
            version = LocalMessageCodec.decodeMessageVersion(aData, aCount, null, null);
            boolean validHandshake = (StringUtils.isNotEmpty(version)) && ((version.charAt(0) >= '0') && (version.charAt(0) <= '9'));

            // If the version is valid, let the owner resolve the version to answer with
            if (validHandshake) {
                // The owner chooses the version to answer with, based on the requested version and
                // its service type.
                version = owner.resolveVersion(version, owner.getServiceType());
            }

            // Answer with the version, or with an error status
            DataEncoder encoder = new DataEncoder("Conv-BEB");
            encoder.putStart(14, "event");
            encoder.put(13, "name", "Common");
            if (validHandshake) {
                encoder.putStart(14, "message");
                encoder.put(13, "name", "ProtocolVersion");
                encoder.put(10, "version", version);
                encoder.putEnd(14, "message");
            } else {
                encoder.putStart(14, "message");
                encoder.put(13, "name", "Error");
                encoder.put(10, "status", version);
                encoder.putEnd(14, "message");
            }
            encoder.putEnd(14, "event");
            byte[] data = encoder.getData();
            connection.send(data, 0, data.length);
            // Set only once the reply has been sent. An exception while encoding or sending leaves
            // it false, and the session is removed.
            successfulHandshake = validHandshake;

        } catch (Exception ignore) {
        }

        if (successfulHandshake) {
            try {
                // stopRequested is checked once per message. A failure in receive or handleData
                // ends the loop through the catch, which leads to removeSession.
                while (!stopRequested) {
                    // String can be determined and delegated over to the server specific code
                    int aDataLength = this.connection.receive(aData);
                    owner.handleData(aData, aDataLength, this);
                }
                return;
            } catch (Exception ignore) {

            }
        }
        owner.removeSession(sessionId);
    }

    /**
     * Signal the connection handler to stop and close the connection
     */
    public final void stop() {
        // Set before closing, so the loop ends at its next check. If close throws, connection
        // stays non-null.
        stopRequested = true;
        try {
            connection.close();
            connection = null;
        } catch (IOException e) {
        }
    }
}
