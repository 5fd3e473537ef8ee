// Stand-in for the phone's local messaging API (com.nokia.mid.s40.io): a server that hands out one message connection per client.
package com.nokia.mid.s40.io;

import java.io.IOException;

public interface LocalMessageProtocolServerConnection extends LocalProtocolServerConnection {

    /** Waits for the next client; throws IOException once the server is closed. */
    LocalMessageProtocolConnection acceptAndOpen() throws IOException;
}
