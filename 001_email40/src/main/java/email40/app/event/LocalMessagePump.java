package email40.app.event;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.registry.ServiceRegistry;

/**
 * Receives messages on a thread started by the constructor and passes each one to the listener
 * until stop() is called.
 */
final class LocalMessagePump implements Runnable {

    private MessageClient listener;
    private LocalMessageProtocolConnection connection;
    private volatile boolean stopped = false;

    /**
     * Constructor of this class.
     *
     * @param client, the client that created this pump.
     * @param connection, The connection to operates with.
     * @param listener, the listener to listen the connection.
     */
    LocalMessagePump(MessageClient client, LocalMessageProtocolConnection connection, MessageClient listener) {
        this.stopped = false;
        this.listener = listener;
        this.connection = connection;

        Thread worker;
        (worker = new Thread(this)).start();
    }

    /**
     * The main implementation for the Thread.
     */
    public final void run() {
        try {
            while (!this.stopped) {
                LocalMessageProtocolMessage msg = null;
                if (this.connection != null) {
                    msg = this.connection.newMessage(null);
                    if (msg != null) {
                        this.connection.receive(msg);
                    }
                }
                if ((this.listener != null) && (msg != null)) {
                    this.listener.onMessage(msg);
                }
            }
        } catch (Throwable th) {
            // Any Throwable ends the pump. An OutOfMemoryError also looks up a service from the
            // registry, and loadedClass caches the loaded class so it is resolved only once.
            if (th instanceof OutOfMemoryError) {
                ServiceRegistry.getService(MessageClient.loadedClass == null ? (MessageClient.loadedClass = MessageClient.loadClass("email40.app.account3.AttachmentCache")) : MessageClient.loadedClass);
            }
        }
    }

    /**
     * Stops this class.
     */
    public final void stop() {
        this.stopped = true;
    }
}
