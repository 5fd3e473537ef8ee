// Stand-in for the phone's localmsg:// protocol: MicroEmulator's Connector opens "localmsg://:name" (server) and "localmsg://name" (client) here; messages go between them in this VM.
package org.microemu.cldc.localmsg;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.nokia.mid.s40.io.ServiceArchitectureServerConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    /** Open servers by port name and by registered service name. */
    private static final Hashtable servers = new Hashtable();

    public javax.microedition.io.Connection open(String url) throws IOException {
        String name = url.substring(url.indexOf("://") + 3);
        synchronized (servers) {
            if (name.startsWith(":")) {
                name = name.substring(1);
                if (servers.containsKey(name)) {
                    throw new IOException("localmsg server in use: " + name);
                }
                Server server = new Server(name);
                servers.put(name, server);
                return server;
            }
            Server server = (Server) servers.get(name);
            if (server == null && startPhoneService(name)) {
                server = (Server) servers.get(name);
            }
            if (server == null) {
                throw new ConnectionNotFoundException("no localmsg server: " + name);
            }
            return server.connect();
        }
    }

    /** The phone's own services are always there: each is started the first time a client asks for it. */
    private static boolean startPhoneService(String name) throws IOException {
        if (name.equals("nokia.image-processing")) {
            new stubs.phone.ImageService();
        } else if (name.equals("nokia.active-standby")) {
            new stubs.phone.StandbyService();
        } else {
            return false;
        }
        return true;
    }

    static final class Server implements LocalMessageProtocolServerConnection, ServiceArchitectureServerConnection {

        private final String port;
        private final Vector pending = new Vector();
        private boolean closed;

        Server(String port) {
            this.port = port;
        }

        synchronized Endpoint connect() throws IOException {
            if (closed) {
                throw new ConnectionNotFoundException("localmsg server closed: " + port);
            }
            Endpoint client = new Endpoint();
            Endpoint server = new Endpoint();
            client.peer = server;
            server.peer = client;
            pending.addElement(server);
            notifyAll();
            return client;
        }

        public synchronized LocalMessageProtocolConnection acceptAndOpen() throws IOException {
            while (pending.isEmpty()) {
                if (closed) {
                    throw new IOException("localmsg server closed: " + port);
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            Endpoint next = (Endpoint) pending.elementAt(0);
            pending.removeElementAt(0);
            return next;
        }

        public void registerWithServiceRegistry(String name, String type, String description, byte[] attributes) throws IOException {
            synchronized (servers) {
                Object other = servers.get(name);
                if (other != null && other != this) {
                    throw new IOException("service already registered: " + name);
                }
                servers.put(name, this);
            }
        }

        public void close() {
            synchronized (servers) {
                Vector names = new Vector();
                for (Enumeration keys = servers.keys(); keys.hasMoreElements();) {
                    Object key = keys.nextElement();
                    if (servers.get(key) == this) {
                        names.addElement(key);
                    }
                }
                for (int i = 0; i < names.size(); i++) {
                    servers.remove(names.elementAt(i));
                }
            }
            synchronized (this) {
                closed = true;
                notifyAll();
            }
        }
    }

    static final class Endpoint implements LocalMessageProtocolConnection {

        Endpoint peer;
        private final Vector inbox = new Vector();
        private boolean closed;

        public LocalMessageProtocolMessage newMessage(byte[] data) {
            return new Message(data);
        }

        public void send(byte[] data, int offset, int length) throws IOException {
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            peer.deliver(copy);
        }

        private synchronized void deliver(byte[] message) throws IOException {
            if (closed) {
                throw new IOException("localmsg connection closed");
            }
            inbox.addElement(message);
            notifyAll();
        }

        public int receive(byte[] buffer) throws IOException {
            byte[] message = take();
            int length = Math.min(message.length, buffer.length);
            System.arraycopy(message, 0, buffer, 0, length);
            return length;
        }

        public int receive(LocalMessageProtocolMessage message) throws IOException {
            byte[] data = take();
            ((Message) message).data = data;
            return data.length;
        }

        private synchronized byte[] take() throws IOException {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new IOException("localmsg connection closed");
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            byte[] message = (byte[]) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }

        /** Closes both ends: each side's receive ends once its queued messages are read. */
        public void close() {
            shut();
            peer.shut();
        }

        private synchronized void shut() {
            closed = true;
            notifyAll();
        }
    }

    static final class Message implements LocalMessageProtocolMessage {

        byte[] data;

        Message(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return data == null ? 0 : data.length;
        }
    }
}
