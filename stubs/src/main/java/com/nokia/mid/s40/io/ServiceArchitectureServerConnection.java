// Stand-in for the phone's local messaging API (com.nokia.mid.s40.io): a server that can enter itself in the service registry.
package com.nokia.mid.s40.io;

import java.io.IOException;

public interface ServiceArchitectureServerConnection extends LocalProtocolServerConnection {

    /** Makes the server reachable under the service name as well. */
    void registerWithServiceRegistry(String name, String type, String description, byte[] attributes) throws IOException;
}
