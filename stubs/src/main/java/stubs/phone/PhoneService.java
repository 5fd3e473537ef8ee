// Stand-in base for the phone's own local services: a localmsg:// server in this VM that serves each client that
// connects on a thread of its own.
package stubs.phone;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

import java.io.IOException;

abstract class PhoneService implements Runnable {

    final LocalMessageProtocolServerConnection server;

    PhoneService(String name) throws IOException {
        server = (LocalMessageProtocolServerConnection) new org.microemu.cldc.localmsg.Connection()
                .open("localmsg://:" + name);
    }

    public void run() {
        while (true) {
            final LocalMessageProtocolConnection connection;
            try {
                connection = server.acceptAndOpen();
            } catch (IOException e) {
                return;
            }
            new Thread() {
                public void run() {
                    serve(connection);
                }
            }.start();
        }
    }

    abstract void serve(LocalMessageProtocolConnection connection);
}
