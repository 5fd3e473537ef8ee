// Stand-in for the phone's home-screen (active standby) service "nokia.active-standby", version 3.0, which
// can't be had off the phone: a localmsg:// server in this VM that answers the version handshake, activates
// each client that registers, and records the content the client asks the home screen to show (also printed on
// standard output).
package stubs.phone;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

public final class StandbyService extends PhoneService {

    /** The client ids registered, in order. */
    public final Vector registered = new Vector();
    /** The content texts of the updates received, in order. */
    public final Vector shown = new Vector();

    public StandbyService() throws IOException {
        super("nokia.active-standby");
        new Thread(this).start();
    }

    public void close() throws IOException {
        server.close();
    }

    void serve(LocalMessageProtocolConnection connection) {
        try {
            LocalMessageProtocolMessage msg = connection.newMessage(null);
            connection.receive(msg);
            DataEncoder version = new DataEncoder("Conv-BEB");
            version.putStart(14, "event");
            version.put(13, "name", "Common");
            version.putStart(14, "message");
            version.put(13, "name", "ProtocolVersion");
            version.put(10, "version", "3.0");
            version.putEnd(14, "message");
            version.putEnd(14, "event");
            send(connection, version);
            while (true) {
                connection.receive(msg);
                DataDecoder in = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());
                in.getStart(14);
                String name = in.getString(13);
                if (name.equals("register")) {
                    long transId = in.getInteger(7);
                    String clientId = in.getString(11);
                    synchronized (this) {
                        registered.addElement(clientId);
                        notifyAll();
                    }
                    DataEncoder activated = new DataEncoder("Conv-BEB");
                    activated.putStart(14, "event");
                    activated.put(13, "name", "activated");
                    activated.put(7, "trans_id", transId);
                    activated.put(11, "client_id", clientId);
                    activated.putStart(15, "items");
                    activated.putEnd(15, "items");
                    activated.put(2, "view_id", 1);
                    activated.put(0, "fullscreen", false);
                    activated.put(10, "theme", "default");
                    activated.put(0, "touch", false);
                    activated.put(5, "width", 240);
                    activated.put(5, "height", 60);
                    activated.putEnd(14, "event");
                    send(connection, activated);
                } else if (name.equals("update")) {
                    in.getInteger(7);
                    in.getString(11);
                    for (int i = 0; i < 4; i++) {
                        in.getBoolean();
                    }
                    in.getByteArray();
                    in.getString(10);
                    String text = in.getString(11);
                    System.out.println("phone: home screen shows \"" + text + "\"");
                    synchronized (this) {
                        shown.addElement(text);
                        notifyAll();
                    }
                }
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private static void send(LocalMessageProtocolConnection connection, DataEncoder encoder) throws IOException {
        byte[] data = encoder.getData();
        connection.send(data, 0, data.length);
    }

    /** Waits up to the given time until at least count updates were shown. */
    public synchronized boolean awaitShown(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (shown.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return shown.size() >= count;
    }

    /** Waits up to the given time until a client registered. */
    public synchronized boolean awaitRegistered(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (registered.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return !registered.isEmpty();
    }
}
